package com.veldevex.meetingclient.ui.views.session

import android.content.Context
import android.util.AttributeSet
import com.veldevex.meetingclient.R

/**
 * The picture of a video feed item, whose updates can be frozen and later resumed.
 */
class SessionVideoFeedItemPictureView : SessionVideoUserPictureView {

    private var isUpdateSuspended = false

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
        defaultImgResId = R.drawable.ic_video_user
    }

    fun suspendUpdate() {
        isUpdateSuspended = true
    }

    fun resumeUpdate() {
        if (isUpdateSuspended) {
            isUpdateSuspended = false
            update()
        }
    }

    override fun update() {
        if (!isUpdateSuspended) {
            super.update()
        }
    }
}

package com.veldevex.meetingclient.ui.views.session

import android.content.Context
import android.util.AttributeSet
import com.veldevex.meetingclient.ui.views.PictureView
import com.telvovia.meetingclient.jni.JniVideoController

/**
 * The picture of the attendee on a video stream. The engine gives no attendee pictures, so it is
 * the default image that the owner picks for the attendee's kind.
 */
open class SessionVideoUserPictureView : PictureView {

    var stream = JniVideoController.STREAM_PRIMARY
        set(value) {
            if (field != value) {
                field = value
                update()
            }
        }

    var defaultImgResId = 0
        set(value) {
            if (field != value) {
                field = value
                update()
            }
        }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    internal open fun update() {
        if (defaultImgResId != 0) {
            setImageResource(defaultImgResId)
        } else {
            setImageDrawable(null)
        }
    }
}

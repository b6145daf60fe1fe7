/*
 * A one-line caption, centred and cut with an ellipsis at the end, drawn in white at the 12 font
 * size. Its refresh can be paused: while suspended, calls to update are dropped, and resumeUpdate
 * runs a single update to catch up.
 */
package com.veldevex.meetingclient.ui.views.session

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity

import androidx.core.content.res.ResourcesCompat

import com.veldevex.meetingclient.R
import com.telvovia.commonlib.utils.ResourcesUtils

class SessionVideoFeedItemCaptionView : SessionVideoUserCaptionView {

    private var isUpdateSuspended = false

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        gravity = Gravity.CENTER_HORIZONTAL
        ellipsize = TextUtils.TruncateAt.END
        setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourcesUtils.getDimension(context, R.dimen.font_12))
        setTextColor(ResourcesCompat.getColor(resources, R.color.white, context.theme))
        setLines(1)
        update()
    }

    fun suspendUpdate() {
        isUpdateSuspended = true
    }

    /**
     * The catch-up update runs only if updates were suspended, so repeated calls do not refresh
     * again.
     */
    fun resumeUpdate() {
        if (isUpdateSuspended) {
            isUpdateSuspended = false
            update()
        }
    }

    /**
     * While suspended, the parent's update is skipped, and resumeUpdate makes up for it.
     */
    override fun update() {
        if (!isUpdateSuspended) {
            super.update()
        }
    }
}

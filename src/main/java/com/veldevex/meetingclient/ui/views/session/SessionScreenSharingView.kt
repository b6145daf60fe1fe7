/*
 * Hosts a native screen-sharing view as its only child. When decoration is enabled, it draws a
 * translucent dark overlay and a centred "Paused" label while the screen-sharing controller
 * reports paused. The controller listener only invalidates, so the paused state is read again in
 * every foreground draw. The listener is registered on attach and removed on detach.
 */
package com.veldevex.meetingclient.ui.views.session

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.core.content.res.ResourcesCompat

import com.veldevex.meetingclient.R
import com.telvovia.commonlib.utils.ResourcesUtils
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniScreenSharingController
import com.telvovia.meetingclient.jni.views.screensharing.JniScreenSharingView

open class SessionScreenSharingView : FrameLayout {

    private lateinit var paint: Paint
    internal lateinit var screenSharingView: JniScreenSharingView
    /**
     * Turns the paused overlay on or off; the view redraws only when the value actually changes.
     */
    var decoration: Boolean = false
        set(value) {
            if (field != value){
                field = value
                this.invalidate()
            }
        }

    private val jniScreenSharingControllerListener: JniScreenSharingController.Listener =
        object : JniScreenSharingController.ListenerImpl() {
            override fun onStateChanged(state: Int, flags: Int) {
                invalidate()
            }
        }

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(attrs)
    }

    /**
     * Configures the child view and the label paint, white and centred horizontally, then adds the
     * child. setWillNotDraw(false) lets onDrawForeground run for this FrameLayout.
     */
    private fun init(attrs: AttributeSet?) {
        paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
        screenSharingView = JniScreenSharingView(context)
        screenSharingView.setIsExtraScaleEnabled(true, false)
        screenSharingView.setScaleMode(0, false)
        paint.color = ResourcesCompat.getColor(resources, R.color.white, context.theme)
        paint.textSize =
            ResourcesUtils.getDimension(context, R.dimen.font_extra_big).toFloat()
        paint.textAlign = Paint.Align.CENTER
        addView(screenSharingView)
        this.setWillNotDraw(false)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        JniMeetingClient.Instance
            .addScreenSharingControllerListener(jniScreenSharingControllerListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        JniMeetingClient.Instance
            .removeScreenSharingControllerListener(jniScreenSharingControllerListener)
    }

    override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)
        if (decoration) {
            val meetingClient = JniMeetingClient.Instance.get(-1)
            val controller = meetingClient?.jniScreenSharingController
            // A missing client or controller counts as flags 0, so no overlay is drawn.
            val stateFlags = controller?.stateFlags ?: 0
            // Highest bit of the controller state: screen sharing is paused
            if ((stateFlags and JniScreenSharingController.FLAG_PAUSED) != 0) {
                val width = width
                val height = height
                val paddingLeft = paddingLeft
                val paddingTop = paddingTop
                val paddingRight = paddingRight
                val paddingBottom = paddingBottom
                // Centre of the padded content, for example (400 + 0 - 0)/2 = 200. With
                // Align.CENTER, x centres the text horizontally, while y is the text baseline, so
                // the label sits just above the middle.
                val x = ((width + paddingLeft - paddingRight) / 2).toFloat()
                val y = ((height + paddingTop - paddingBottom) / 2).toFloat()

                // Dims everything drawn beneath it, including the child, before the label goes on
                // top.
                canvas.drawARGB(160, 0, 0, 0)
                canvas.drawText("Paused", x, y, paint)
            }
        }
    }
}

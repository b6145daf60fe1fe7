/*
 * Embeds a CameraView child and draws a spinning arc on top while the camera manager is busy. It
 * adds the CameraView only when a camera connection is needed and removes it otherwise. Camera
 * manager and native video controller state changes both go through update(), which posts the
 * add/remove decision to the UI thread and acts only while this view is attached. Both listeners
 * are registered between onAttachedToWindow and onDetachedFromWindow. A redraw is also requested
 * so the arc can appear or vanish.
 */
package com.veldevex.meetingclient.ui.views.session

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.core.content.res.ResourcesCompat

import com.veldevex.meetingclient.R
import com.telvovia.commonlib.camera.CameraManager
import com.telvovia.commonlib.ui.views.CameraView
import com.telvovia.commonlib.ui.views.CircularProgressView
import com.telvovia.commonlib.utils.ResourcesUtils
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniVideoController

open class SessionDirectCameraView : FrameLayout {

    private lateinit var paint: Paint
    /**
     * Created once in init and reused; update() infers whether it is currently a child from its
     * isAttachedToWindow, since it is added and removed rather than recreated.
     */
    internal lateinit var cameraView: CameraView
    private lateinit var arcShape: CircularProgressView.ArcShape
    /**
     * Spinner side is clamped to the range minArcShapeSize to maxArcShapeSize, in pixels; the
     * stroke width is half of the size_2 dimension.
     */
    private var minArcShapeSize = 0
    private var maxArcShapeSize = 0
    private var arcShapeStrokeColor = 0
    private var arcShapeStrokeWidth = 0

    /**
     * Any camera manager state change re-runs the connection decision and redraws, so the busy
     * spinner tracks the manager's state.
     */
    private val cameraManagerStateListener: CameraManager.StateListener =
        object : CameraManager.StateListenerImpl() {
            override fun onStateChanged(state: Int, flags: Int) {
                update()
                invalidate()
            }
        }

    private val jniVideoControllerListener = object : JniVideoController.ListenerImpl() {
        override fun onStateChanged(state: Int, flags: Int) {
            update()
            invalidate()
        }
    }

    /**
     * Forces the camera child to stay added whatever the sharing or starting state; the setter
     * re-runs update() only on an actual change.
     */
    var permanentCameraConnection = false
        set(value) {
            if (field != value) {
                field = value
                update()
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
     * Shared by all three constructors. setWillNotDraw(false) is required because a FrameLayout
     * otherwise skips its own draw pass, and onDrawForeground would not run.
     */
    private fun init(attrs: AttributeSet?) {
        paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
        cameraView = CameraView(context)
        arcShape = CircularProgressView.ArcShape()
        arcShapeStrokeColor =
            ResourcesCompat.getColor(resources, R.color.white, context.theme)
        arcShapeStrokeWidth = ResourcesUtils.getDimension(context, R.dimen.size_2) / 2
        minArcShapeSize = ResourcesUtils.getDimension(context, R.dimen.size_40)
        maxArcShapeSize = ResourcesUtils.getDimension(context, R.dimen.size_60)
        arcShape.setRotationSpeed(2)
        setWillNotDraw(false)
        update()
    }

    /**
     * Re-evaluates on attach because camera and sharing state may have changed while no listener
     * was registered.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        CameraManager.getInstance().addStateListener(cameraManagerStateListener)
        JniMeetingClient.Instance.addVideoControllerListener(jniVideoControllerListener)
        update()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        CameraManager.getInstance().removeStateListener(cameraManagerStateListener)
        JniMeetingClient.Instance.removeVideoControllerListener(jniVideoControllerListener)
        update()
    }

    override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)

        val width = width
        val height = height
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val paddingRight = paddingRight
        val paddingBottom = paddingBottom

        //
        //  Connecting view
        //
        if (CameraManager.Utils.isBusy()) {
            // Side is a fifth of content width plus height, clamped. With minArcShapeSize 40 and
            // maxArcShapeSize 60, a 400x300 view gives 700/5=140, so the side is 60; a 100x80 view
            // gives 36, so the side is 40.
            var size =
                Math.max((width + height - paddingLeft - paddingTop - paddingRight - paddingBottom) / 5, minArcShapeSize)
            size = Math.min(size, maxArcShapeSize)

            // Centres the square in the padded content area. Example: width 400, paddingLeft 20,
            // paddingRight 0 and size 60 give (420)/2 - 30 = 180.
            val x = ((width + paddingLeft - paddingRight) / 2) - size / 2
            val y = ((height + paddingTop - paddingBottom) / 2) - size / 2

            // Skips the spinner unless it fits strictly inside the content area in both
            // directions; no animation frame is then requested.
            if (size < width - paddingLeft - paddingRight && size < height - paddingTop - paddingBottom) {
                arcShape.updateProgress()
                arcShape.mDrawable.setBounds(x, y, x + size, y + size)
                arcShape.mDrawable.intrinsicWidth = size
                arcShape.mDrawable.intrinsicHeight = size
                arcShape.mDrawable.paint.color = arcShapeStrokeColor
                arcShape.mDrawable.paint.strokeWidth = arcShapeStrokeWidth.toFloat()
                arcShape.mDrawable.draw(canvas)

                // Schedules the next frame so the arc keeps rotating; the loop stops once isBusy()
                // returns false.
                this.postInvalidateOnAnimation()
            }
        }
    }

    /**
     * Posting defers the work to the UI thread, so listener callbacks from any thread can call
     * this. The attached check makes a run a no-op while the view is out of a window.
     */
    fun update() {
        post {
            if (isAttachedToWindow) {
                val isCameraConnectionActive = cameraView.isAttachedToWindow

                val meetingClient =
                    JniMeetingClient.Instance.get(-1)
                val videoController = meetingClient?.jniVideoController
                // Bit 0x40000000 of the controller state: video is being shared from the camera
                val isVideoSharingActive =
                    videoController != null && (videoController.stateFlags and JniVideoController.FLAG_CAMERA_SHARING) != 0

                // A connection is needed if it is forced, the camera is starting, or camera
                // sharing is active.
                val isConnectionNeeded = permanentCameraConnection ||
                        CameraManager.Utils.isStarting() || isVideoSharingActive

                if (isConnectionNeeded) {
                    if (!isCameraConnectionActive) {
                        addView(cameraView)
                    }
                } else {
                    // While the manager is stopping, removal is held off. The child stays until a
                    // later update() finds the manager no longer stopping.
                    if (isCameraConnectionActive && !CameraManager.Utils.isStopping()) {
                        this.removeView(cameraView)
                    }
                }
            }
        }
    }
}

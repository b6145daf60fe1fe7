/*
 * Shows a full-window annotation overlay while the local screen is being shared, and lets the user
 * cycle the pen colour and mode. onCreate checks isCaptureActive. If it passes, onCreate builds
 * the view and registers listeners on the JNI sharing controller and on ScreenCaptureController;
 * if not, the activity finishes at once. Those listeners finish the activity as soon as sharing
 * stops, pauses or capture ends. The click listeners step modeIndex and colorIndex round-robin and
 * call updateUi, which passes the current pair to the icons and the annotation view.
 */
package com.veldevex.meetingclient.ui.activities

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import com.veldevex.meetingclient.R
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.session.SessionController
import com.veldevex.meetingclient.ui.views.session.SessionScreenSharingAnnotationView
import com.telvovia.commonlib.screencapture.ScreenCaptureController
import com.telvovia.commonlib.ui.activities.BaseActivity
import com.telvovia.commonlib.utils.ActivityUtils
import com.telvovia.commonlib.utils.DoubleInt
import com.telvovia.commonlib.utils.Uuid
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniScreenSharingController

class ScreenSharingAnnotationActivity : BaseActivity() {

    /**
     * Indexes MODES and the first dimension of MODE_ICONS; because MODE_POINTER is 0 and MODE_PEN
     * is 1, the mode constants double as indices.
     */
    private var modeIndex: Int = MODE_POINTER
    /**
     * Indexes COLORS and the second dimension of MODE_ICONS, kept between 0 and COLORS.size - 1.
     */
    private var colorIndex: Int = 0

    /**
     * These views are assigned only when onCreate finds capture active, so updateUi must not run
     * before that.
     */
    private lateinit var annotationView: SessionScreenSharingAnnotationView
    private lateinit var colorPickImageView: ImageView
    private lateinit var modePickImageView: ImageView

    /*
     * Private
     */

    private fun isCaptureActive(): Boolean {
        val client = JniMeetingClient.Instance.get(SessionController.JOINED_CLIENT_STATES)
        if (client != null) {
            val state = client.jniScreenSharingController.state
            val stateFlags = client.jniScreenSharingController.stateFlags
            val captureState = ScreenCaptureController.getInstance().state
            return (state == JniScreenSharingController.STATE_OUTBOUND
                    && captureState == ScreenCaptureController.STATE_CAPTURING
                    && (stateFlags and JniScreenSharingController.FLAG_PAUSED) == 0)
        }
        return false
    }

    /*
     * Listener
     */

    private val jniScreenSharingControllerListener = object : JniScreenSharingController.ListenerImpl() {
        override fun onStateChanged(state: Int, stateFlags: Int) {
            if (!isCaptureActive()) {
                finish()
            }
        }
    }

    private val screenCaptureControllerListener = ScreenCaptureController.Listener {
        if (!isCaptureActive()) {
            finish()
        }
    }

    /*
     * Clicks
     */

    private val colorPickImageViewOnClickListener = View.OnClickListener {
        colorIndex++
        if (colorIndex >= COLORS.size) {
            colorIndex = 0
        }
        updateUi()
    }

    private val modePickImageViewOnClickListener = View.OnClickListener {
        modeIndex++
        if (modeIndex >= MODES.size) {
            modeIndex = 0
        }
        updateUi()
    }

    /*
     * Overrides
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Clearing these flags and stretching the window to MATCH_PARENT both ways lets the
        // annotation view span the screen without dimming what lies behind it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        ActivityUtils.setWindowWidth(window, WindowManager.LayoutParams.MATCH_PARENT)
        ActivityUtils.setWindowHeight(window, WindowManager.LayoutParams.MATCH_PARENT)

        if (isCaptureActive()) {

            setContentView(R.layout.activity_screen_sharing_annotation)

            annotationView = findViewById(R.id.annotation_view)
            colorPickImageView = findViewById(R.id.color_pick_image_view)
            modePickImageView = findViewById(R.id.mode_pick_image_view)

            colorPickImageView.setOnClickListener(colorPickImageViewOnClickListener)
            modePickImageView.setOnClickListener(modePickImageViewOnClickListener)

            // Listeners are registered only on this path; onDestroy removes them so that callbacks
            // stop once the activity is gone.
            JniMeetingClient.Instance.addScreenSharingControllerListener(jniScreenSharingControllerListener)
            ScreenCaptureController.getInstance().addListener(screenCaptureControllerListener)

            // A mode extra other than MODE_POINTER or MODE_PEN leaves modeIndex at its
            // MODE_POINTER default.
            val intentMode = intent.getIntExtra(EXTRA_MODE, MODE_POINTER)
            when (intentMode) {
                MODE_POINTER -> {
                    modeIndex = MODE_POINTER
                }
                MODE_PEN -> {
                    modeIndex = MODE_PEN
                }
            }

            updateUi()

        } else {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        JniMeetingClient.Instance.removeScreenSharingControllerListener(jniScreenSharingControllerListener)
        ScreenCaptureController.getInstance().removeListener(screenCaptureControllerListener)
    }

    /*
     * Operations
     */

    private fun updateUi() {
        // Each COLORS entry packs a drawable id with a color value. The first half is shown as the
        // picker icon, and the second half is handed to the annotation view.
        colorPickImageView.setImageResource(DoubleInt.decodeFirstInt(COLORS[colorIndex]))
        // MODE_ICONS needs one row per entry of MODES and one column per entry of COLORS, in the
        // same order, or this lookup goes out of range.
        modePickImageView.setImageResource(MODE_ICONS[modeIndex][colorIndex])
        annotationView.setColor(DoubleInt.decodeSecondInt(COLORS[colorIndex]))
        annotationView.setMode(MODES[modeIndex])
    }

    companion object {

        private const val EXTRA_MODE = "MODE"

        const val MODE_POINTER = 0
        const val MODE_PEN = 1

        private val COLORS = longArrayOf(
            DoubleInt.encode(R.drawable.ic_color_pick_red, 0xFFEA4335.toInt()),
            DoubleInt.encode(R.drawable.ic_color_pick_green, 0xFF34A853.toInt()),
            DoubleInt.encode(R.drawable.ic_color_pick_blue, 0xFF4285F4.toInt()),
            DoubleInt.encode(R.drawable.ic_color_pick_yellow, 0xFFFBBC05.toInt())
        )

        private val MODES = intArrayOf(
            MODE_POINTER,
            MODE_PEN
        )

        private val MODE_ICONS = arrayOf(
            intArrayOf(
                R.drawable.ic_drawing_mode_pointer_red,
                R.drawable.ic_drawing_mode_pointer_green,
                R.drawable.ic_drawing_mode_pointer_blue,
                R.drawable.ic_drawing_mode_pointer_yellow),
            intArrayOf(
                R.drawable.ic_drawing_mode_pen_red,
                R.drawable.ic_drawing_mode_pen_green,
                R.drawable.ic_drawing_mode_pen_blue,
                R.drawable.ic_drawing_mode_pen_yellow)
        )

        /**
         * Builds a PendingIntent that opens this activity in the given mode, in a new cleared
         * task, without animation, history or a recents entry. FLAG_CANCEL_CURRENT cancels a
         * matching earlier PendingIntent, and FLAG_IMMUTABLE stops the holder from altering the
         * intent.
         */
        fun getLaunchPendingIntent(mode: Int): PendingIntent {
            val intent = Intent(Application.instance, ScreenSharingAnnotationActivity::class.java)
            intent.putExtra(EXTRA_MODE, mode)
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                      xor Intent.FLAG_ACTIVITY_NO_HISTORY
                      xor Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                      xor Intent.FLAG_ACTIVITY_NO_ANIMATION
                      xor Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
            return PendingIntent.getActivity(
                Application.instance,
                Uuid.genAbsIntUuid(),
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT xor PendingIntent.FLAG_IMMUTABLE
            )
        }
    }
}

/*
 * Opens the annotation activity through its launch pending intent. It checks that the activity
 * finishes unless screen capture is running, and that the colour and mode picks swap the icons. It
 * also checks that touches on the annotation view become annotations on the meeting's
 * screen-sharing controller. The capture state and the meeting client are process-wide, so
 * tearDown sets the state back to 0 and ends the meeting.
 */
package com.veldevex.meetingclient.ui.activities

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.telvovia.commonlib.screencapture.ScreenCaptureController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniMeetingParams
import com.telvovia.meetingclient.jni.JniScreenSharingController
import com.telvovia.meetingclient.jni.model.MeetingSettings
import com.veldevex.meetingclient.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenSharingAnnotationActivityTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(mode: Int): ScreenSharingAnnotationActivity {
        // The activity is built from the intent saved in the pending intent, so it gets the same
        // mode extras a launch through it would.
        val intent = shadowOf(ScreenSharingAnnotationActivity.getLaunchPendingIntent(mode)).savedIntent
        return Robolectric.buildActivity(ScreenSharingAnnotationActivity::class.java, intent).setup().get()
    }

    /**
     * Each pair dispatches one event with x and y both set to the given value, and with down time,
     * event time and meta state 0.
     */
    private fun View.touch(vararg actions: Pair<Int, Float>) = actions.forEach { (action, at) ->
        dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, at, 0))
    }

    /**
     * The resource id the image view's drawable was created from.
     */
    private fun ImageView.icon() = shadowOf(drawable).createdFromResId

    @After
    fun tearDown() {
        ScreenCaptureController.getInstance().state = 0
        JniMeetingClient.Instance.endMeetingAndDestroy()
        idle()
    }

    @Test
    fun penAndPointerDrawInThePickedColourWhileTheScreenIsShared() {
        JniMeetingClient.Instance.createAndStartMeeting(JniMeetingParams.Builder()
            .setSettings(MeetingSettings().apply { enabledMedia = 1; enabledProducts = 1 }).build())
        idle()
        val controller = JniMeetingClient.Instance.get(-1)!!.jniScreenSharingController
        // Sharing has started in the meeting, but the capture controller still has its reset state
        // 0.
        controller.start(JniScreenSharingController.MODE_DEFAULT)
        idle()
        // the screen capture has not started yet
        assertTrue(open(ScreenSharingAnnotationActivity.MODE_PEN).isFinishing)

        // With the capture state at 3 the activity stays open; at 0 it finished at once.
        ScreenCaptureController.getInstance().state = 3
        val activity = open(ScreenSharingAnnotationActivity.MODE_PEN)
        val annotationView = activity.findViewById<View>(R.id.annotation_view)
        val colorPick = activity.findViewById<ImageView>(R.id.color_pick_image_view)
        val modePick = activity.findViewById<ImageView>(R.id.mode_pick_image_view)
        assertFalse(activity.isFinishing)
        assertEquals(R.drawable.ic_drawing_mode_pen_red, modePick.icon())

        // One colour pick before drawing, so the pen line takes the new colour.
        colorPick.performClick()
        annotationView.touch(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 20f, MotionEvent.ACTION_UP to 20f)
        // Switching from pen to pointer keeps the picked colour, as the pointer icon shows.
        modePick.performClick()
        assertEquals(listOf(R.drawable.ic_color_pick_green, R.drawable.ic_drawing_mode_pointer_green), listOf(colorPick.icon(), modePick.icon()))
        // The pointer is added as a second annotation while the finger is down.
        annotationView.touch(MotionEvent.ACTION_DOWN to 30f)
        assertEquals(listOf(JniScreenSharingController.ANNOTATION_MODE_PEN, JniScreenSharingController.ANNOTATION_MODE_POINTER),
            controller.annotations.map { it.mode })

        // the pointer goes with the finger; the pen's line stays
        annotationView.touch(MotionEvent.ACTION_UP to 30f)
        val line = controller.annotations.single()
        assertEquals(0xFF34A853.toInt(), line.color)
        // The points read as x, y pairs: down at 10 and move to 20 give a difference of 10 on each
        // axis.
        assertEquals(listOf(10, 10), line.points.toList().let { listOf(it[2] - it[0], it[3] - it[1]) })

        controller.stop()
        idle()
        // Stopping the share finishes the open activity.
        assertTrue(activity.isFinishing)
    }
}

/*
 * Robolectric tests that drive the app's Flutter platform views through the activity's own Flutter
 * engine. Each test creates a view from the engine's platform-view registry, makes it the
 * activity's content, then sends method calls on that view's channel and checks its child views or
 * the camera manager. The activity, the meeting client singleton and the camera manager singleton
 * are shared by a test's steps, and the main looper is idled after every step so posted work has
 * run before anything is asserted.
 */
package com.veldevex.meetingclient.flutter

import android.hardware.camera2.CameraCharacteristics
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.telvovia.commonlib.camera.CameraManager
import com.telvovia.meetingclient.jni.JniMeetingBridge
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniMeetingParams
import com.telvovia.meetingclient.jni.model.MeetingSettings
import com.telvovia.meetingclient.jni.views.screensharing.JniScreenSharingView
import com.telvovia.meetingclient.jni.views.video.JniVideoView
import com.veldevex.meetingclient.ui.activities.FlutterActivity
import io.flutter.plugin.common.BinaryMessenger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlatformViewsTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets a freshly set-up
     * activity and engine.
     */
    private val controller = Robolectric.buildActivity(FlutterActivity::class.java).setup()
    private val activity = controller.get()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /**
     * Robolectric keeps the main looper paused, so this advances its clock one second and runs
     * every task due by then.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Created as Dart's platform view widget creates it, with view id 1.
     */
    private fun show(name: String): ViewGroup {
        // The id 1 must match the "/1" suffix that send puts on channel names, or calls would not
        // reach this view.
        val view = activity.flutterEngine!!.platformViewsController.registry.createView(activity, "meetingclient.veldevex.com/$name", 1, null).view
        activity.setContentView(view)
        idle()
        // Tests read children by index, so the platform view is expected to be a ViewGroup.
        return view as ViewGroup
    }

    private fun send(view: String, method: String, args: Map<String, Any>? = null): BinaryMessenger.Reply =
        messenger.send("meetingclient.veldevex.com/$view/1", method, args).also { idle() }

    @After
    fun tearDown() {
        // The meeting client is a singleton that outlives the test instance, so the meeting is
        // ended here before the next test starts one.
        controller.destroy()
        JniMeetingClient.Instance.endMeetingAndDestroy()
        idle()
    }

    @Test
    fun videoViewFollowsItsStreamAndTheAttendeeOnIt() {
        // The meeting must exist before the view is created, because the view follows the stream
        // and attendees of the running meeting.
        JniMeetingClient.Instance.createAndStartMeeting(JniMeetingParams.Builder()
            .setSettings(MeetingSettings().apply { enabledMedia = 3; enabledProducts = 3 }).build())
        val view = show("SessionVideoView")
        (view as com.veldevex.meetingclient.ui.views.session.SessionVideoView).decoration = true
        // The children are expected in the order video, placeholder picture, caption.
        val video = view.getChildAt(0) as JniVideoView
        val picture = view.getChildAt(1)
        val caption = view.getChildAt(2) as TextView
        val ann = JniMeetingBridge.joinAttendee("Ann", "ann@example.com", false)
        JniMeetingBridge.setAttendeeVideo(ann, true)
        idle()
        // With Ann's video on, the video shows, the picture is hidden and the caption names her,
        // since decoration was switched on above.
        assertEquals(listOf(View.VISIBLE, View.GONE, "Ann"), listOf(video.visibility, picture.visibility, caption.text.toString()))

        JniMeetingBridge.setAttendeeVideo(ann, false)
        idle()
        // Turning the video off swaps which of the two views is visible.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(video.visibility, picture.visibility))

        assertTrue(send("SessionVideoView", "setStream", mapOf("stream" to 2)).isReplied)
        // After switching to stream 2 the view is expected to follow it and show an empty caption.
        assertEquals(listOf(2, ""), listOf(video.stream, caption.text.toString()))
    }

    @Test
    fun cameraViewHoldsTheCameraWhilePermanentlyConnected() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        // A single front-facing camera with id "1" is registered so the camera manager has a
        // device to open.
        shadowOf(activity.getSystemService(android.hardware.camera2.CameraManager::class.java)).addCamera("1", characteristics)
        val view = show("SessionCameraView")
        // No camera preview child exists until a permanent connection is asked for.
        assertEquals(0, view.childCount)

        send("SessionCameraView", "enablePermanentCameraConnection")
        assertEquals(listOf(1, CameraManager.STATE_STARTED), listOf(view.childCount, CameraManager.getInstance().state))

        val flags = CameraManager.getInstance().flags
        send("SessionCameraView", "toggleFacing")
        // Toggling must flip only the front-facing bit while the camera keeps running. For
        // example, flags of 0 are expected to become FLAG_FACING_FRONT.
        assertEquals(listOf(flags xor CameraManager.FLAG_FACING_FRONT, CameraManager.STATE_STARTED),
            listOf(CameraManager.getInstance().flags, CameraManager.getInstance().state))

        send("SessionCameraView", "disablePermanentCameraConnection")
        assertEquals(listOf(0, CameraManager.STATE_STOPPED), listOf(view.childCount, CameraManager.getInstance().state))
        // An unknown method is answered as not implemented, and a scale mode given as text instead
        // of a number gets the error code "error".
        assertTrue(send("SessionCameraView", "zoom").isNotImplemented)
        assertEquals("error", send("SessionCameraView", "setScaleMode", mapOf("mode" to "fit")).errorCode)
    }

    @Test
    fun screenSharingViewScalesAndTranslatesPoints() {
        val view = show("SessionScreenSharingView")
        send("SessionScreenSharingView", "setScaleMode", mapOf("mode" to 1))
        // The numeric mode is expected to be passed straight to the screen-sharing child's
        // scaleMode.
        assertEquals(1, (view.getChildAt(0) as JniScreenSharingView).scaleMode)

        // x and y come back from one packed value: a negative y must not spill into x
        val reply = send("SessionScreenSharingView", "translatePoint", mapOf("x" to 12.7, "y" to -3))
        // The fractional x 12.7 is expected back as the whole number 12.
        assertEquals(mapOf("x" to 12, "y" to -3), reply.result)
        // An x that is not a number is rejected with an error reply.
        assertEquals("error", send("SessionScreenSharingView", "translatePoint", mapOf("x" to "left")).errorCode)
    }
}

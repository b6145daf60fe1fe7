/*
 * Robolectric tests of app-level meeting behaviour: leaving a meeting that stays in the background
 * too long, leaving when a bundled voice call ends with too few attendees, turning on the
 * speakerphone, and the screen-capture permission and service flow. Every test joins through
 * joinMeeting, which starts the singleton meeting client and runs the main looper until it has
 * joined. Time moves only when idle is called with a number of seconds, which is how the timeouts
 * are reached. tearDown ends the meeting and resets the capture state to 0 so no singleton state
 * leaks into the next test.
 */
package com.veldevex.meetingclient.jni

import android.app.Activity
import android.content.Intent
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.capture.ScreenCaptureService
import com.veldevex.meetingclient.ui.activities.FlutterActivity
import com.telvovia.commonlib.screencapture.ScreenCaptureController
import com.telvovia.meetingclient.jni.JniMeetingBridge
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniMeetingParams
import com.telvovia.meetingclient.jni.model.MeetingSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class JniMeetingClientAppExtensionTest {

    /**
     * With the default of 0 the clock does not move and only tasks already due are run.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Starts a meeting the way the session controller does and waits until it has joined.
     */
    private fun joinMeeting(enabledMedia: Int = 0): JniMeetingClient {
        val settings = MeetingSettings().apply {
            this.enabledMedia = enabledMedia
            // The product set is always made equal to the media set.
            enabledProducts = enabledMedia
        }
        JniMeetingClient.Instance.createAndStartMeeting(JniMeetingParams.Builder()
            .setSettings(settings)
            .setEnvironmentData(JniEnvironmentData())
            .build())
        idle()
        // Looking up -1 returns the current meeting and null once it has been left, and the !!
        // fails the test if joining did not finish.
        return JniMeetingClient.Instance.get(-1)!!
    }

    /**
     * Reads the speakerphone flag from the system audio service that the app's code changes.
     */
    private val speakerOn get() = (Application.getInstance().getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn

    @After
    fun tearDown() {
        JniMeetingClient.Instance.endMeetingAndDestroy()
        // State 0 leaves screen capture idle for the next test.
        ScreenCaptureController.getInstance().setState(0)
        idle()
    }

    @Test
    fun meetingIdleInTheBackgroundIsLeftAfter30Seconds() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val client = joinMeeting()
        // A full minute in the foreground must not end the meeting.
        idle(60)
        assertSame(client, JniMeetingClient.Instance.get(-1))

        activity.pause().stop()
        // After stopping, 29 seconds is still under the 30-second limit, and 2 more (31 in all)
        // must be past it.
        idle(29)
        assertNotNull(JniMeetingClient.Instance.get(-1))
        idle(2)
        assertNull(JniMeetingClient.Instance.get(-1))
        assertEquals(JniMeetingClient.SessionCloseReason.REASON_BACKGROUND_TIMEOUT, client.sessionCloseReason.reason)
    }

    @Test
    fun meetingIsLeftWhenTheBundledCallEndsWithFewerThanTwoAttendees() {
        val client = joinMeeting()
        val attendee = JniMeetingBridge.joinAttendee("Bob", "bob@example.com", false)
        JniMeetingBridge.setVoiceCallBundled(true)
        idle()
        JniMeetingBridge.setVoiceCallBundled(false)
        idle()
        // While Bob is still present, ending the bundled call does not leave the meeting.
        assertSame(client, JniMeetingClient.Instance.get(-1))

        JniMeetingBridge.setVoiceCallBundled(true)
        // Bob leaves during the bundled call, so ending it now is expected to leave the meeting
        // with the client close reason.
        JniMeetingBridge.leaveAttendee(attendee)
        idle()
        JniMeetingBridge.setVoiceCallBundled(false)
        idle()
        assertNull(JniMeetingClient.Instance.get(-1))
        assertEquals(JniMeetingClient.SessionCloseReason.REASON_CLIENT, client.sessionCloseReason.reason)
    }

    @Test
    fun speakerIsActivatedOnJoinWithVideo() {
        assertFalse(speakerOn)
        joinMeeting(enabledMedia = 2)
        assertTrue(speakerOn)
    }

    @Test
    fun speakerIsActivatedForAPresenter() {
        val client = joinMeeting(enabledMedia = 1)
        assertFalse(speakerOn)
        // Starting screen sharing makes this client the presenter, and the speaker is expected on
        // once the looper has run.
        client.jniScreenSharingController.start(0)
        idle()
        assertTrue(speakerOn)
    }

    @Test
    fun screenCaptureAsksTheUserAndTheServiceFollowsTheCapture() {
        joinMeeting()
        val activity = Robolectric.buildActivity(FlutterActivity::class.java).setup()
        val app = shadowOf(Application.getInstance())
        val service = Intent(Application.getInstance(), ScreenCaptureService::class.java).component
        val capture = ScreenCaptureController.getInstance()
        // The first round refuses and the second agrees. Setting state 1 must open the permission
        // request without starting the service, and the result moves the state to 0 on refusal or
        // 2 on agreement.
        for (agreed in listOf(false, true)) {
            capture.setState(1)
            val request = shadowOf(activity.get()).nextStartedActivityForResult
            assertNull(app.nextStartedService)
            shadowOf(activity.get()).receiveResult(request.intent, if (agreed) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
            assertEquals(if (agreed) 2 else 0, capture.state)
        }
        // Only the agreed round is expected to have started the capture service.
        assertEquals(service, app.nextStartedService.component)
        Robolectric.buildService(ScreenCaptureService::class.java).create().startCommand(0, 1)
        // Creating and starting the service moves the capture state to 3.
        assertEquals(3, capture.state)
        // Older stop records are drained so the next check sees only the stop caused by setting
        // the state to 0.
        while (app.nextStoppedService != null) { }
        capture.setState(0)
        assertEquals(service, app.nextStoppedService.component)
        activity.destroy()
    }
}

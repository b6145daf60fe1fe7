package com.veldevex.meetingclient.cast

import android.Manifest
import android.view.ViewGroup
import com.veldevex.meetingclient.cast.CastPresentationMedia.MEDIA_NONE
import com.veldevex.meetingclient.cast.CastPresentationMedia.MEDIA_SCREEN_SHARING
import com.veldevex.meetingclient.cast.CastPresentationMedia.MEDIA_VIDEO
import com.veldevex.meetingclient.session.CastSessionController as Cast
import com.veldevex.meetingclient.session.ClientSessionController as Client
import com.veldevex.meetingclient.ui.activities.FlutterActivity
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.telvovia.meetingclient.jni.JniMeetingBridge
import com.telvovia.meetingclient.jni.JniMeetingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CastPresentationMediaTest {
    private val channel = "com.telvovia.meetingclient/sessionChannel"
    private val app get() = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(FlutterActivity::class.java).setup()
    private val messenger = activity.get().flutterEngine!!.dartExecutor.binaryMessenger

    @After
    fun tearDown() {
        JniMeetingClient.Instance.stopMeetingAndDestroy()
        CastContext.getSharedInstance(app).setCastState(CastState.NO_DEVICES_AVAILABLE)
        activity.pause().stop().destroy()
        ShadowLooper.idleMainLooper()
    }

    private fun act(controller: String, action: Int, vararg args: Pair<String, Any?>) {
        messenger.send(channel, "perform${controller}ControllerAction", mapOf("action" to action, *args))
        ShadowLooper.idleMainLooper()
    }

    // The cast controller's last (state, actions) sent to Dart
    private fun cast() = messenger.sentToDart(channel).last { it.method == "onCastControllerStateUpdated" }
        .let { listOf(it.argument<Int>("state"), it.argument<Int>("actions")) }

    // The engine reports on the main looper
    private fun media() = ShadowLooper.idleMainLooper().let { listOf(CastPresentationMedia.primaryMedia, CastPresentationMedia.secondaryMedia) }

    // A meeting with a cast device connected and an attendee sending video
    private fun join(): Long {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        act("Client", Client.ACTION_START_SESSION, "audioRequired" to true, "settingVideo" to true,
            "settingScreenSharing" to true, "settingProducts" to 6)
        CastContext.getSharedInstance(app).setCastState(CastState.CONNECTED)
        val al = JniMeetingBridge.joinAttendee("al", "", false)
        ShadowLooper.idleMainLooper()
        JniMeetingBridge.setAttendeeVideo(al, true)
        return al
    }

    // The display of the showing presentation and its views, back to front; null when none shows
    private fun presented(): List<Any>? {
        val presentation = ShadowDialog.getShownDialogs().filterIsInstance<CastPresentation>().lastOrNull()?.takeIf { it.isShowing } ?: return null
        val layout = presentation.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        return listOf(presentation.display.displayId) + (0 until layout.childCount).map { layout.getChildAt(it).javaClass.simpleName }
    }

    @Test
    fun thePresentationFollowsTheMeetingsScreenSharingAndVideo() {
        val al = join()
        assertEquals(listOf(MEDIA_VIDEO, MEDIA_NONE), media())
        assertEquals(listOf(Cast.STATE_AVAILABLE, Cast.ACTION_START_PRESENTATION), cast())
        act("Cast", Cast.ACTION_START_PRESENTATION)
        // Screen sharing is shown as soon as it appears, and the user may turn back to the video
        JniMeetingBridge.setAttendeeScreenSharing(al, true)
        assertEquals(listOf(MEDIA_SCREEN_SHARING, MEDIA_VIDEO), media())
        assertEquals(listOf(Cast.STATE_PRESENTING, Cast.ACTION_STOP_PRESENTATION or Cast.ACTION_TOGGLE_MEDIA), cast())
        act("Cast", Cast.ACTION_TOGGLE_MEDIA)
        assertEquals(listOf(MEDIA_VIDEO, MEDIA_SCREEN_SHARING), media())
        JniMeetingBridge.setAttendeeVideo(al, false)
        assertEquals(listOf(MEDIA_SCREEN_SHARING, MEDIA_NONE), media())
        assertEquals(listOf(Cast.STATE_PRESENTING, Cast.ACTION_STOP_PRESENTATION), cast())
        // Without a cast connection nothing is presented
        CastContext.getSharedInstance(app).setCastState(CastState.NOT_CONNECTED)
        assertEquals(listOf(Cast.STATE_INACTIVE, 0), cast())
    }

    @Test
    fun theCastDisplayShowsThePresentedMediumUntilStoppedOrDisconnected() {
        // A cast device's display: a Wi-Fi display (Display.TYPE_WIFI, hidden), a presentation one
        val display = ShadowDisplayManager.addDisplay("w1280dp-h720dp", 3)
        JniMeetingBridge.setAttendeeScreenSharing(join(), true)
        ShadowLooper.idleMainLooper()
        act("Cast", Cast.ACTION_START_PRESENTATION)
        assertEquals(listOf(display, "CastPresentationBlankBackground", "SessionScreenSharingView"), presented())
        act("Cast", Cast.ACTION_TOGGLE_MEDIA)
        assertEquals(listOf(display, "CastPresentationBlankBackground", "SessionVideoView"), presented())
        act("Cast", Cast.ACTION_STOP_PRESENTATION)
        assertEquals(null, presented())
        act("Cast", Cast.ACTION_START_PRESENTATION)
        CastContext.getSharedInstance(app).setCastState(CastState.NOT_CONNECTED)
        assertEquals(null, presented())
    }
}

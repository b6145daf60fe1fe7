/*
 * Drives the media session service under Robolectric through the same Flutter channels the Dart
 * side uses. Starting a meeting, or a voicemail player with a title, creates the platform media
 * session. runService runs one start command, and the service's last foreground notification is
 * then read back. Pressing that notification's actions reaches the meeting client or the player.
 * started() drains the application's queues of started and stopped services, so each call reports
 * only what happened since the one before. tearDown ends the meeting, resets the cast state and
 * destroys the activity and the service, because the meeting client, the cast context and the
 * session controller outlive each test.
 */
package com.veldevex.meetingclient.media

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import com.veldevex.meetingclient.session.ClientSessionController as Client
import com.veldevex.meetingclient.ui.activities.FlutterActivity
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.telvovia.meetingclient.jni.JniMeetingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlatformMediaSessionServiceTest.JoinedMediaSession::class])
class PlatformMediaSessionServiceTest {
    // Robolectric's platform controller is not joined to the session: this passes the session's
    // metadata on to it as the platform does
    @Implements(MediaSession::class)
    class JoinedMediaSession : ShadowMediaSession() {
        /**
         * Replaces the platform setter, so the metadata only reaches the shadow of the session's
         * own controller. It needs getMediaSession() to be non-null whenever a session sets
         * metadata.
         */
        @Implementation
        fun setMetadata(metadata: MediaMetadata?) {
            shadowOf(PlatformMediaSessionController.getMediaSession()!!.mediaController as MediaController).setMetadata(metadata)
        }
    }

    private val channel = "com.telvovia.meetingclient/sessionChannel"
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance for each test, so every test gets a fresh activity and
     * Flutter engine. messenger must be declared after this field because it reads it.
     */
    private val activity = Robolectric.buildActivity(FlutterActivity::class.java).setup()
    private val messenger = activity.get().flutterEngine!!.dartExecutor.binaryMessenger
    // The service as Android runs it, on each start command
    private val service = Robolectric.buildService(PlatformMediaSessionService::class.java).create()

    @After
    fun tearDown() {
        // The meeting client and the cast context are process-wide, so they are reset here. The
        // final idle() runs whatever this teardown queued on the main looper, so nothing reaches
        // the next test.
        JniMeetingClient.Instance.stopMeetingAndDestroy()
        CastContext.getSharedInstance(app).setCastState(CastState.NO_DEVICES_AVAILABLE)
        activity.pause().stop().destroy()
        service.destroy()
        idle()
    }

    /**
     * Advances the main looper's clock by the given seconds and runs every task that falls due.
     * The default of 0 runs only what is due now.
     */
    private fun idle(seconds: Long = 0) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

    private fun act(controller: String, action: Int, vararg args: Pair<String, Any?>) {
        // For example, act("Hold", 1) calls performHoldControllerAction with the map {action: 1}
        // plus any extra pairs, then runs what that call queued.
        messenger.send(channel, "perform${controller}ControllerAction", mapOf("action" to action, *args))
        idle()
    }

    // A meeting with internet audio, joined through the session channel as Dart does
    private fun start() {
        // The permission is granted before the start action, which asks for audio and the
        // microphone.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        act("Client", Client.ACTION_START_SESSION, "audioRequired" to true, "microphoneRequired" to true)
        idle()
    }

    /**
     * Intents for any other component, or with no component, are not counted.
     */
    private fun isService(intent: Intent?) = intent?.component?.className == PlatformMediaSessionService::class.java.name

    // Whether the service was last started (true) or stopped (false) since the previous call
    private fun started(): Boolean? {
        // generateSequence stops at the first null, so each line empties its queue completely, and
        // count keeps only this service's intents.
        val started = generateSequence { shadowOf(app).nextStartedService }.count(::isService)
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.count(::isService)
        // Any stop since the last call makes the result false. For example, one start and one stop
        // give false, and one start alone gives true.
        return if (started == 0 && stopped == 0) null else started > 0 && stopped == 0
    }

    /**
     * Runs onStartCommand with flags 0 and start id 1 and returns the service, whose shadow holds
     * the notification built on this command.
     */
    private fun runService() = service.startCommand(0, 1).get()

    /**
     * Titles come back in action order, which the tests also use as an index; for a meeting, index
     * 1 is the hold button.
     */
    private fun buttons(notification: Notification) = notification.actions.map { it.title.toString() }

    // Robolectric's platform controller is not joined to the session: it gets the session's (empty)
    // metadata as the platform would pass it on
    @Test
    fun theNotificationShowsTheMeetingAndItsButtonsHoldAndLeaveIt() {
        start()
        shadowOf(PlatformMediaSessionController.getMediaSession()!!.mediaController as MediaController).setMetadata(MediaMetadata.Builder().build())
        // The service must run again after each change for its rebuilt notification to be read.
        var notification = shadowOf(runService()).lastForegroundNotification
        assertEquals("Meeting in progress", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Stop", "Pause"), buttons(notification))
        // This is the Pause action (index 1 of Stop, Pause); sending it puts the meeting on hold.
        notification.actions[1].actionIntent.send()
        idle()
        assertEquals(JniMeetingClient.STATE_ON_HOLD, JniMeetingClient.Instance.get(-1)!!.state)
        notification = shadowOf(runService()).lastForegroundNotification
        assertEquals(listOf("Stop", "Play"), buttons(notification))
        // The delete intent is what dismissing the notification fires. It ends the meeting, so the
        // client lookup then returns null.
        notification.deleteIntent.send()
        idle()
        assertNull(JniMeetingClient.Instance.get(-1))
    }

    private val url = "https://media.example/voicemail.mp3"

    // A voicemail played through the media channel as Dart does
    private fun play(vararg metadata: Pair<String, Any?>) {
        // The shadow player can only prepare a data source registered here; this registers a
        // 60,000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60_000, 0))
        // The optional metadata pairs are added to the playerInitialize map; play set to true
        // starts playback once the player is prepared.
        messenger.send("com.telvovia.meetingclient/mediaChannel", "playerInitialize", mapOf("tag" to "vm", "url" to url, "play" to true, *metadata))
        idle()
    }

    // The player's last state and its position, as Dart reads them
    private fun player(): List<Any?> {
        // The state is taken from the last message the player sent to Dart on the media channel.
        // The position is asked for with playerGetPosition.
        val state = messenger.sentToDart("com.telvovia.meetingclient/mediaChannel").last().argument<Int>("state")
        return listOf(state, messenger.send("com.telvovia.meetingclient/mediaChannel", "playerGetPosition", mapOf("tag" to "vm")).result)
    }

    private fun press(notification: Notification, button: String) {
        notification.actions.first { it.title == button }.actionIntent.send()
        // Each press advances the clock one second, which a playing player adds to its position.
        idle(1)
    }

    @Test
    fun aPlayingVoicemailShowsItsTitleAndItsButtonsActOnIt() {
        play("metadataTitle" to "Voicemail", "metadataArtist" to "Al")
        // Twenty seconds of playback, so the Pause press below reads 20,000 ms.
        idle(20)
        var notification = shadowOf(runService()).lastForegroundNotification
        assertEquals("Voicemail", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Al", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("Rewind", "Stop", "Pause", "Fast forward"), buttons(notification))
        press(notification, "Pause")
        assertEquals(listOf(3, 20_000), player())
        notification = shadowOf(runService()).lastForegroundNotification
        assertEquals(listOf("Rewind", "Stop", "Play", "Fast forward"), buttons(notification))
        // Rewind steps back 10 s: 20,000 becomes 10,000 while paused.
        press(notification, "Rewind")
        assertEquals(listOf(3, 10_000), player())
        // Fast forward steps 10 s ahead, from 10,000 back to 20,000. The player is still paused,
        // so its waiting second adds nothing until Play.
        press(notification, "Fast forward")
        press(notification, "Play")
        // Played on for the second the press waits
        assertEquals(listOf(2, 21_000), player())
        // Dismissing the notification stops it as the Stop button does
        assertEquals(notification.actions[1].actionIntent, notification.deleteIntent)
        press(notification, "Stop")
        // After Stop the position reads null and the media session is released.
        assertEquals(listOf(4, null), player())
        assertNull(PlatformMediaSessionController.getMediaSession())
    }

    @Test
    fun onlyAPlayerWithATitleShowsAndAMeetingKeepsTheSession() {
        // A player started without a title creates no media session.
        play()
        assertNull(PlatformMediaSessionController.getMediaSession())
        start()
        // With a meeting running, a titled voicemail does not take the notification over: the
        // meeting's title and buttons stay.
        play("metadataTitle" to "Voicemail")
        val notification = shadowOf(runService()).lastForegroundNotification
        assertEquals(listOf("Meeting in progress", "Stop", "Pause"), listOf(notification.extras.getString(Notification.EXTRA_TITLE)) + buttons(notification))
    }

    @Test
    fun theServiceRunsWhileAMeetingCarriesMediaAndNoCastIsConnected() {
        // Nothing was started before a meeting exists, so the queues are empty and started()
        // returns null.
        assertNull(started())
        start()
        assertEquals(true, started())
        // A connected cast stops the service and an unconnected one starts it again, each without
        // a new meeting action.
        CastContext.getSharedInstance(app).setCastState(CastState.CONNECTED)
        assertEquals(false, started())
        CastContext.getSharedInstance(app).setCastState(CastState.NOT_CONNECTED)
        assertEquals(true, started())
        act("Client", Client.ACTION_END_SESSION)
        assertEquals(false, started())
    }

    @Test
    fun aMeetingOnHoldLeavesForegroundAndStopsTheServiceAfterAMinute() {
        start()
        act("Hold", 1)
        // Holding drops the service out of the foreground on its next start command, without
        // stopping it yet.
        assertTrue(shadowOf(runService()).isForegroundStopped)
        // Called only to drain the queues, so the check after 59 s sees only what happened during
        // the wait.
        started()
        idle(59)
        // No stop comes within 59 s of the hold.
        assertNull(started())
        // Resuming keeps it running however long it plays
        act("Hold", 2)
        // After resuming, the service runs again, and 120 s later it has been started with no
        // stop.
        runService()
        idle(120)
        assertTrue(started()!!)
        act("Hold", 1)
        runService()
        // A second hold followed by a full 60 s wait stops the service, so started() returns
        // false.
        idle(60)
        assertFalse(started()!!)
    }
}

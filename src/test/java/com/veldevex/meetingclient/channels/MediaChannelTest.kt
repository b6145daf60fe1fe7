/*
 * Tests the media channel, which keeps players keyed by a tag and plays DTMF tones. start
 * registers the stream URL with ShadowMediaPlayer as 60,000 ms long with a 100 ms preparation
 * delay, then builds the activity. stop destroys the "hold" player before the activity, so no
 * player keeps reporting afterwards. idle advances the main looper clock by the given
 * milliseconds, which runs the preparation, seeks and the once-a-second state reports. updates
 * reduces the sent messages to (state, flags) pairs for one tag.
 */
package com.veldevex.meetingclient.channels

import android.media.ToneGenerator
import android.os.Looper
import com.veldevex.meetingclient.ui.activities.FlutterActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MediaChannelTest {
    private val channel = "com.telvovia.meetingclient/mediaChannel"
    private val url = "https://media.example/hold.mp3"
    private lateinit var controller: ActivityController<FlutterActivity>

    private val messenger get() = controller.get().flutterEngine!!.dartExecutor.binaryMessenger

    @Before
    fun start() {
        // MediaInfo(duration, preparationDelay): prepareAsync completes 100 ms of looper time
        // after it is called.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60_000, 100))
        controller = Robolectric.buildActivity(FlutterActivity::class.java).setup()
    }

    @After
    fun stop() {
        // Runs even when a test has already destroyed the player.
        call("playerDestroy", mapOf("tag" to "hold"))
        controller.destroy()
    }

    /**
     * Moves the looper's clock forward and runs everything due in that time. idle() with 0 runs
     * only the work that is due now.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * The reply is read after one idle. Methods that answer later come back as null here.
     */
    private fun call(method: String, arguments: Map<String, Any>? = null): Any? {
        val reply = messenger.send(channel, method, arguments)
        idle()
        return reply.result
    }

    /** The (state, flags) pairs sent to Dart for the tag, repeats left out. */
    private fun updates(tag: String = "hold") = messenger.sentToDart(channel)
            .filter { it.method == "onPlayerStateUpdated" && it.argument<String>("tag") == tag }
            .map { it.argument<Int>("state")!! to it.argument<Int>("flags")!! }
            .fold(listOf<Pair<Int, Int>>()) { list, update -> if (list.lastOrNull() == update) list else list + update }

    @Test
    fun playerIsDrivenByTagAndReportsEachChange() {
        call("playerInitialize", mapOf("tag" to "hold", "url" to url, "play" to true, "repeat" to true))
        // 100 ms covers the preparation delay. After it the player reports state 2 (playing), and
        // the duration is the registered 60,000 ms.
        idle(100)
        assertEquals(2, updates().last().first)
        assertEquals(60_000, call("playerGetDuration", mapOf("tag" to "hold")))

        call("playerPause", mapOf("tag" to "hold"))
        call("playerSeek", mapOf("tag" to "hold", "position" to 30_000))
        // The seek is made while paused, and idling lets it complete. The position then reads
        // 30,000 and the state is 3 (paused).
        idle(600)
        assertEquals(30_000, call("playerGetPosition", mapOf("tag" to "hold")))
        assertEquals(3, updates().last().first)

        call("playerResume", mapOf("tag" to "hold"))
        call("playerInterrupt", mapOf("tag" to "hold"))
        // Interrupting a playing player sets bit 0x10 in its flags.
        assertTrue(updates().last().second and 0x10 != 0)

        call("playerDestroy", mapOf("tag" to "hold"))
        // Destroy reports state 4, and afterwards any query for the tag returns null.
        assertEquals(4, updates().last().first)
        assertEquals(null, call("playerGetPosition", mapOf("tag" to "hold")))
    }

    @Test
    fun playingPlayersAreReportedEverySecondAndOnRequest() {
        call("playerInitialize", mapOf("tag" to "hold", "url" to url, "play" to true))
        idle(100)
        val count = { messenger.sentToDart(channel).count { it.method == "onPlayerStateUpdated" } }
        val before = count()
        idle(3_000)
        // Over 3 s of playback at least three more reports arrive, one per second.
        assertTrue(count() - before >= 3)

        call("playerPause", mapOf("tag" to "hold"))
        val paused = count()
        idle(3_000)
        // A paused player sends no periodic reports, but requestState sends exactly one report for
        // it.
        assertEquals(paused, count())
        call("requestState")
        assertEquals(paused + 1, count())
    }

    @Test
    fun aPlayingPlayerReportsItsGrowingPosition() {
        call("playerInitialize", mapOf("tag" to "hold", "url" to url, "play" to true))
        // Playback starts at 100 ms, once prepared, and the reports at 100, 1,100 and 2,100 ms
        // carry positions 0, 1,000 and 2,000.
        idle(2_100)
        val positions = messenger.sentToDart(channel).filter { it.method == "onPlayerStateUpdated" }.map { it.argument<Int>("position")!! }
        assertEquals(listOf(0, 1_000, 2_000), positions.distinct())
        idle(500)
        // At 2,600 ms of clock the player has played 2,600 − 100 = 2,500 ms.
        assertEquals(2_500, call("playerGetPosition", mapOf("tag" to "hold")))
    }

    @Test
    fun aSecondPlayerWithTheSameTagReplacesTheFirst() {
        call("playerInitialize", mapOf("tag" to "hold", "url" to url))
        // Initialising the same tag again destroys the earlier player, so its state 4 with flags 0
        // shows up in the updates.
        call("playerInitialize", mapOf("tag" to "hold", "url" to url))
        idle(100)
        assertTrue(4 to 0 in updates())
        val sent = messenger.sentToDart(channel).size
        // An empty tag creates nothing and sends nothing.
        call("playerInitialize", mapOf("tag" to "", "url" to url))
        idle(100)
        assertEquals(sent, messenger.sentToDart(channel).size)
    }

    @Test
    fun dtmfTonesPlayOnlyForKnownKeysAndPositiveDurationsAndBadCallsAreAnswered() {
        // "5" maps to DTMF 5 and "#" to the pound tone. An unknown key and a zero duration play
        // nothing, and a played tone keeps its 150 ms duration.
        call("tonePlay", mapOf("tone" to "5", "duration" to 150))
        call("tonePlay", mapOf("tone" to "#", "duration" to 150))
        call("tonePlay", mapOf("tone" to "X", "duration" to 150))
        call("tonePlay", mapOf("tone" to "1", "duration" to 0))
        assertEquals(listOf(ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_P), ShadowToneGenerator.getPlayedTones().map { it.type() })
        assertEquals(Duration.ofMillis(150), ShadowToneGenerator.getPlayedTones().first().duration())
        assertTrue(messenger.send(channel, "noSuchMethod", null).isNotImplemented)
        // A position of the wrong type is answered with the error code "error".
        assertEquals("error", messenger.send(channel, "playerSeek", mapOf("tag" to "hold", "position" to "end")).errorCode)
    }
}

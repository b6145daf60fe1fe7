package com.telvovia.commonlib.media

import android.os.Looper
import com.telvovia.commonlib.application.Application
import com.telvovia.commonlib.media.MediaPlayer.State
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MediaPlayerTest {

    private val uri = "https://media.example/tone.mp3"
    private val events = mutableListOf<String>()

    /**
     * State changes are recorded as "state/flags"; repeats (e.g. a position update) are left out.
     */
    private val listener = object : MediaPlayers.Listener {
        override fun onMediaPlayerCreated(player: MediaPlayer) { events += "created" }
        override fun onMediaPlayerDestroyed(player: MediaPlayer) { events += "destroyed" }
        override fun onMediaPlayerIllegalStateError(player: MediaPlayer) { events += "illegal" }
        override fun onMediaPlayerMetadataChanged(player: MediaPlayer, key: String) { events += "metadata $key" }
        override fun onMediaPlayerStateChanged(player: MediaPlayer, state: State, previousState: State) {
            val event = "${state.state}/${state.stateFlags}"
            if (events.lastOrNull() != event) events += event
        }
    }

    @Before
    fun setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), ShadowMediaPlayer.MediaInfo(60000, 100))
        MediaPlayers.getInstance().addListener(listener)
    }

    @After
    fun tearDown() {
        MediaPlayers.getInstance().removeListener(listener)
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun seekable() = MediaPlayer.PlaybackParams.Builder().setIsSeekAllowed(true).build()

    @Test
    fun playerLifecycleIsReportedThroughMediaPlayers() {
        val player = MediaPlayer()
        player.putMetadata("title", "Tone")
        player.init(uri, seekable())
        player.resume()
        idle(100)
        assertEquals(State.STATE_PLAYING, player.state.state)
        idle(1000)
        player.updateState()
        assertEquals(1000, player.state.position)
        assertEquals(60000, player.state.duration)

        player.pause()
        player.seekTo(90000)
        idle(600)
        assertEquals(60000, player.state.position)
        player.interrupt()
        player.resume()
        player.destroy()

        assertEquals(listOf(
                "created", "metadata title",
                "1/${State.STATE_FLAG_SEEKABLE}",
                "2/${State.STATE_FLAG_SEEKABLE}",
                "3/${State.STATE_FLAG_SEEKABLE}",
                "3/${State.STATE_FLAG_SEEKABLE or State.STATE_FLAG_SEEKING}",
                "3/${State.STATE_FLAG_SEEKABLE}",
                "3/${State.STATE_FLAG_SEEKABLE or State.STATE_FLAG_INTERRUPTED}",
                "2/${State.STATE_FLAG_SEEKABLE}",
                "4/0",
                "destroyed"), events)
        assertFalse(MediaPlayers.getInstance().hasMediaPlayerInState(State.STATE_PLAYING))
        assertEquals(null, MediaPlayers.getInstance().findMediaPlayer { it === player })
    }

    @Test
    fun callsInTheWrongStateAreReportedAndChangeNothing() {
        val player = MediaPlayer()
        player.resume()
        player.init(uri)
        idle(100)
        // Seeking was not allowed by the default params.
        player.seekTo(1000)
        assertEquals(State.STATE_PAUSED, player.state.state)
        player.destroy()
        // A destroyed player has left the registry and stays destroyed.
        player.resume()
        player.init(uri)
        assertEquals(State.STATE_DESTROYED, player.state.state)

        assertEquals(listOf("created", "illegal", "1/0", "3/0", "illegal", "4/0", "destroyed"), events)
    }

    @Test
    fun interruptionOrAVetoDuringPreparationLeavesThePlayerPaused() {
        val player = MediaPlayer()
        player.init(uri)
        player.resume()
        player.interrupt()
        idle(100)
        assertEquals(State.STATE_PAUSED, player.state.state)
        assertEquals(State.STATE_FLAG_INTERRUPTED, player.state.stateFlags)
        player.destroy()

        // A start vetoed when preparation ends can be resumed later
        var allowed = false
        val vetoed = MediaPlayer()
        vetoed.addPlaybackInterceptor { allowed }
        vetoed.init(uri)
        vetoed.resume()
        idle(100)
        assertEquals(State.STATE_PAUSED, vetoed.state.state)
        allowed = true
        vetoed.resume()
        assertEquals(State.STATE_PLAYING, vetoed.state.state)
        vetoed.destroy()
    }

    @Test
    fun unplayableSourceEndsDestroyedWithError() {
        val player = MediaPlayer()
        player.init("https://media.example/unknown.mp3")

        assertEquals(listOf("created", "1/0", "4/${State.STATE_FLAG_ERROR}", "destroyed"), events)
        assertFalse(MediaPlayers.getInstance().hasMediaPlayerInState(State.STATE_INITIALIZING))
    }
}

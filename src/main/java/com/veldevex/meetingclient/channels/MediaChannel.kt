/*
 * Connects a Flutter method channel to the shared MediaPlayers registry and to a DTMF tone
 * generator. Calls from Dart enter handleRequest, which dispatches by method name to handlers.
 * These handlers create, control or query players, finding each one by a tag string stored in its
 * metadata. Updates travel back to Dart in two ways: the registry listener pushes an
 * "onPlayerStateUpdated" map whenever a player changes, and a coroutine pushes one every second
 * while any player is playing. State changes also refresh the platform media-session notification.
 * The channel, listener, tone generator and polling job are created in doInitialize and dropped in
 * doDestroy; while methodChannel is null, no updates are sent.
 */
package com.veldevex.meetingclient.channels

import android.media.AudioManager
import android.media.MediaMetadata
import android.media.ToneGenerator
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import com.veldevex.meetingclient.media.PlatformMediaSessionController
import com.veldevex.meetingclient.ui.activities.FlutterActivity
import com.telvovia.commonlib.media.MediaPlayer
import com.telvovia.commonlib.media.MediaPlayers
import com.telvovia.commonlib.utils.Log

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MediaChannel(flutterActivity: FlutterActivity): Channel(flutterActivity) {

    companion object {
        private val LOGGER = Log.Logger(MediaChannel::class.java)

        private const val METADATA_TAG = "_TAG_"

        /**
         * Reads the tag stored under METADATA_TAG. The result is null when the tag is missing or
         * is not a String, so such players are never found by findPlayer and never reported by
         * sendPlayerUpdate.
         */
        val MediaPlayer.tag: String? get() {
            return this.metadata.get(METADATA_TAG) as? String
        }

        /**
         * The Dart side must open a MethodChannel with exactly this name, or no calls will reach
         * this handler.
         */
        private const val CHANNEL = "com.telvovia.meetingclient/mediaChannel"

        /**
         * Milliseconds that runPlayersUpdate waits between progress pushes while a player is
         * playing.
         */
        private const val PLAYERS_UPDATE_INTERVAL = 1000L

        /**
         * Flag bits sent to Dart in the "flags" field of each update.
         */
        private const val PLAYER_STATE_FLAG_SEEKABLE = 0x0001
        private const val PLAYER_STATE_FLAG_BUFFERING = 0x0002
        private const val PLAYER_STATE_FLAG_SEEKING = 0x0004
        private const val PLAYER_STATE_FLAG_COMPLETE = 0x0008
        private const val PLAYER_STATE_FLAG_INTERRUPTED = 0x0010
        private const val PLAYER_STATE_FLAG_ERROR = 0x0020

        /**
         * Keeps each listed bit that is set in the raw flags and drops every other bit. For
         * example, 0x0043 gives 0x0001 or 0x0002 = 0x0003, because 0x0040 is not listed. The list
         * is never empty, so reduce cannot throw.
         */
        private fun convertStateFlags(flags: Int): Int {
            return listOf(
                PLAYER_STATE_FLAG_SEEKABLE,
                PLAYER_STATE_FLAG_BUFFERING,
                PLAYER_STATE_FLAG_SEEKING,
                PLAYER_STATE_FLAG_COMPLETE,
                PLAYER_STATE_FLAG_INTERRUPTED,
                PLAYER_STATE_FLAG_ERROR
            ).map { v -> if ((flags and v) != 0) v else 0 }.reduce { a, b -> a or b }
        }

        /**
         * State codes sent to Dart in the "state" field.
         */
        private const val PLAYER_STATE_IDLE = 0
        private const val PLAYER_STATE_INITIALIZING = 1
        private const val PLAYER_STATE_PLAYING = 2
        private const val PLAYER_STATE_PAUSED = 3
        private const val PLAYER_STATE_DESTROYED = 4

        /**
         * Any state not listed here is reported to Dart as idle.
         */
        private fun convertState(state: Int): Int {
            return when (state) {
                MediaPlayer.State.STATE_IDLE -> PLAYER_STATE_IDLE
                MediaPlayer.State.STATE_INITIALIZING -> PLAYER_STATE_INITIALIZING
                MediaPlayer.State.STATE_PLAYING -> PLAYER_STATE_PLAYING
                MediaPlayer.State.STATE_PAUSED -> PLAYER_STATE_PAUSED
                MediaPlayer.State.STATE_DESTROYED -> PLAYER_STATE_DESTROYED
                else -> PLAYER_STATE_IDLE
            }
        }

        /**
         * Stream codes that Dart passes as "stream" to playerInitialize; any other value selects
         * the music stream.
         */
        private const val PLAYER_STREAM_DEFAULT = 0
        private const val PLAYER_STREAM_NOTIFICATION = 1
        private const val PLAYER_STREAM_VOIP = 2

        /**
         * The amount that rewind and fast-forward subtract from or add to the current position.
         */
        private const val PLATFORM_MEDIA_SESSION_SEEK_STEP = 10000
    }

    /**
     * The media-session notification's actions on a player; equal for the same player.
     */
    private data class PlatformMediaSessionCallback(val player: MediaPlayer) : MediaSessionCompat.Callback() {
        override fun onPlay() = player.resume()
        override fun onPause() = player.pause()
        override fun onStop() = player.destroy()
        override fun onRewind() = seekBy(-PLATFORM_MEDIA_SESSION_SEEK_STEP)
        override fun onFastForward() = seekBy(PLATFORM_MEDIA_SESSION_SEEK_STEP)

        /**
         * Refreshes the state first, so the offset is applied to the current position rather than
         * to the last value read.
         */
        private fun seekBy(offset: Int) {
            player.updateState()
            player.seekTo(player.state.position + offset)
        }
    }

    /**
     * Stays null before doInitialize and after doDestroy; sendPlayerUpdate then sends nothing.
     */
    private var methodChannel: MethodChannel? = null
    /**
     * Stays null if construction failed; every tone call then does nothing.
     */
    private var toneGenerator: ToneGenerator? = null
    /**
     * Non-null while a polling coroutine is held; schedulePlayersUpdateJob uses this to avoid
     * launching a second one.
     */
    private var playersUpdateJob: Job? = null

    override fun doInitialize(flutterEngine: FlutterEngine) {
        val methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        // Any exception thrown by a handler is turned into an error result here, so one bad call
        // does not break the channel.
        methodChannel.setMethodCallHandler { call, result ->
            try {
                handleRequest(call, result)
            } catch (ex: Exception) {
                // Exceptions from a handler are logged here and answered as an error, not passed on
                // to the Flutter engine.
                LOGGER.e("Failed to process flutter request [${call.method ?: ""}]: $ex")
                result?.error("error", ex.message, null)
            }
        }

        this.methodChannel = methodChannel

        // From here on, registry events are forwarded to Dart through mediaPlayersListener.
        MediaPlayers.getInstance().addListener(mediaPlayersListener)

        this.initializeToneGenerator()

        // Starts polling at once if a player is already playing when the channel comes up.
        this.schedulePlayersUpdateJob()
    }

    override fun doDestroy() {
        this.methodChannel = null
        // Unregistering stops registry callbacks from calling into this instance after it is torn
        // down.
        MediaPlayers.getInstance().removeListener(mediaPlayersListener)
        this.destroyToneGenerator()

        this.cancelPlayersUpdateJob()
    }

    /**
     * Every event pushes the player's state to Dart. Creation, destruction and state changes also
     * decide again whether polling is needed, and only state changes touch the media session.
     */
    private val mediaPlayersListener = object : MediaPlayers.Listener {
        override fun onMediaPlayerCreated(mediaPlayer: MediaPlayer) {
            sendPlayerUpdate(mediaPlayer)
            schedulePlayersUpdateJob()
        }

        override fun onMediaPlayerDestroyed(mediaPlayer: MediaPlayer) {
            sendPlayerUpdate(mediaPlayer)
            schedulePlayersUpdateJob()
        }

        override fun onMediaPlayerIllegalStateError(mediaPlayer: MediaPlayer) {
            sendPlayerUpdate(mediaPlayer)
        }

        override fun onMediaPlayerMetadataChanged(mediaPlayer: MediaPlayer, key: String) {
            sendPlayerUpdate(mediaPlayer)
        }

        override fun onMediaPlayerStateChanged(mediaPlayer: MediaPlayer, state: MediaPlayer.State, previousState: MediaPlayer.State) {
            sendPlayerUpdate(mediaPlayer)
            updatePlatformMediaSession(mediaPlayer)
            schedulePlayersUpdateJob()
        }
    }

    private fun handleRequest(call: MethodCall?, result: MethodChannel.Result?) {

        // A missing call is answered as not implemented rather than dispatched.
        if (call == null ) {
            result?.notImplemented()
            return
        }

        //
        // Log
        //

        if (verboseLogging && Log.isLoggingAllowed(Log.DEBUG)) {
            LOGGER.i("Inbound msg: ${call.method}")
        }

        //
        // Handle
        //

        when (call.method) {
            "requestState" -> { result?.success(handleRequestStateMethod(call)); return }
            "playerInitialize" -> { result?.success(handlePlayerInitializeMethod(call)); return }
            "playerDestroy" -> { result?.success(handlePlayerDestroyMethod(call)); return }
            "playerResume" -> { result?.success(handlePlayerResumeMethod(call)); return }
            "playerPause" -> { result?.success(handlePlayerPauseMethod(call)); return }
            "playerSeek" -> { result?.success(handlePlayerSeekMethod(call)); return }
            "playerInterrupt" -> { result?.success(handlePlayerInterruptMethod(call)); return }
            "playerGetPosition" -> { result?.success(handlePlayerGetPositionMethod(call)); return }
            "playerGetDuration" -> { result?.success(handlePlayerGetDurationMethod(call)); return }
            "tonePlay" -> { result?.success(handleTonePlayMethod(call)); return }
            "toneStop" -> { result?.success(handleToneStopMethod(call)); return }
        }

        // Reached only for method names that no branch above matched; each matched branch returns
        // before this line.
        result?.notImplemented()
    }

    private fun handleRequestStateMethod(call: MethodCall): Any? {
        // Pushes the state of every registered player, so Dart can rebuild its view after it
        // starts; untagged players are skipped inside sendPlayerUpdate.
        MediaPlayers.getInstance().iterate { mediaPlayer ->
            sendPlayerUpdate(mediaPlayer)
            true
        }

        return null
    }

    private fun handlePlayerInitializeMethod(call: MethodCall): Any? {
        val tag = readStringArgument(call, "tag")
        val url = readStringArgument(call, "url")
        val play = readBoolArgument(call, "play")
        val stream = readIntArgument(call, "stream", PLAYER_STREAM_DEFAULT)
        val repeat = readBoolArgument(call, "repeat")
        val metadataTitle = readStringArgument(call, "metadataTitle")
        val metadataArtist = readStringArgument(call, "metadataArtist")
        val metadataArtUri = readStringArgument(call, "metadataArtUri")

        // With an empty tag, nothing is created and Dart still receives a null success.
        if (tag.isNotEmpty()) {

            // Destroying any player that already has this tag means re-initializing a tag replaces
            // its player instead of adding a second one.
            findPlayer(tag)?.destroy()

            // For example, stream 2 with repeat true gives the voice-call stream with looping on;
            // seeking is always allowed.
            val params = {
                val audioStream = when (stream) {
                    PLAYER_STREAM_NOTIFICATION -> AudioManager.STREAM_NOTIFICATION
                    PLAYER_STREAM_VOIP -> AudioManager.STREAM_VOICE_CALL
                    else -> AudioManager.STREAM_MUSIC
                }
                MediaPlayer.PlaybackParams.Builder().setAudioStreamType(audioStream).setIsLooped(repeat).setIsSeekAllowed(true).build()
            }()

            // A url naming a bundled raw resource is played from the resources, anything else as a url
            val resourceId = {
                flutterActivity.resources.getIdentifier(url, "raw", flutterActivity.packageName)
            }()

            // The tag and the other metadata are stored before init and resume, so updates for
            // state changes those calls cause can already be matched by tag.
            MediaPlayer().apply {
                this.putMetadata(METADATA_TAG, tag)
                this.putMetadata(MediaMetadata.METADATA_KEY_TITLE, metadataTitle)
                this.putMetadata(MediaMetadata.METADATA_KEY_ARTIST, metadataArtist)
                this.putMetadata(MediaMetadata.METADATA_KEY_ART_URI, metadataArtUri)

                // getIdentifier returns 0 when no raw resource has that name, so only a found
                // resource takes the resource path.
                if (resourceId > 0) {
                    this.init(resourceId, params)
                } else {
                    this.init(url, params)
                }

                // Without "play", the player is only initialized and waits for playerResume.
                if (play) {
                    this.resume()
                }
            }
        }

        return null
    }

    private fun handlePlayerDestroyMethod(call: MethodCall): Any? {
        val tag = readStringArgument(call, "tag")
        // An empty or unknown tag is silently ignored; the call still succeeds with null.
        if (tag.isNotEmpty()) {
            findPlayer(tag)?.destroy()
        }
        return null
    }

    private fun handlePlayerResumeMethod(call: MethodCall): Any? {
        val tag = readStringArgument(call, "tag")
        if (tag.isNotEmpty()) {
            findPlayer(tag)?.resume()
        }
        return null
    }

    private fun handlePlayerPauseMethod(call: MethodCall): Any? {
        val tag = readStringArgument(call, "tag")
        if (tag.isNotEmpty()) {
            findPlayer(tag)?.pause()
        }
        return null
    }

    private fun handlePlayerSeekMethod(call: MethodCall): Any? {
        val tag = readStringArgument(call, "tag")
        val position = readIntArgument(call, "position")
        if (tag.isNotEmpty()) {
            findPlayer(tag)?.seekTo(position)
        }
        return null
    }

    private fun handlePlayerInterruptMethod(call: MethodCall): Any? {
        val tag = readStringArgument(call, "tag")
        if (tag.isNotEmpty()) {
            findPlayer(tag)?.interrupt()
        }
        return null
    }

    /**
     * Refreshes the state before reading, so Dart gets the live position. An empty tag or a
     * missing player returns null.
     */
    private fun handlePlayerGetPositionMethod(call: MethodCall): Any? {
        val tag = readStringArgument(call, "tag")
        return if (tag.isNotEmpty()) {
            findPlayer(tag)?.apply { updateState() }?.state?.position
        } else {
            null
        }
    }

    /**
     * Unlike the position handler, this reads the last stored state without refreshing it.
     */
    private fun handlePlayerGetDurationMethod(call: MethodCall): Any? {
        val tag = readStringArgument(call, "tag")
        return if (tag.isNotEmpty()) {
            findPlayer(tag)?.state?.duration
        } else {
            null
        }
    }

    private fun handleTonePlayMethod(call: MethodCall): Any? {
        val tone = readStringArgument(call, "tone")
        val duration = readIntArgument(call, "duration")
        // Calls with an empty tone or a duration of zero or less are dropped; ToneGenerator takes
        // the duration in milliseconds.
        if (tone.isNotEmpty() && (duration > 0)) {
            playTone(tone, duration)
        }
        return null
    }

    private fun handleToneStopMethod(call: MethodCall): Any? {
        stopTone()
        return null
    }

    private fun findPlayer(tag: String): MediaPlayer? {
        // Returns the first registered player whose tag equals the argument. A null tag never
        // equals a non-empty one.
        return MediaPlayers.getInstance().findMediaPlayer { mediaPlayer -> mediaPlayer.tag == tag }
    }

    private fun sendPlayerUpdate(mediaPlayer: MediaPlayer) {
        val tag = mediaPlayer.tag
        if (!tag.isNullOrEmpty()) {
            val state = convertState(mediaPlayer.state.state)
            val flags = convertStateFlags(mediaPlayer.state.stateFlags)
            // Clamps the values so Dart never sees a negative position or a duration shorter than
            // the position. For example, position -1 with duration 0 is sent as 0 and 0, and
            // position 5000 with duration -1 is sent as 5000 and 5000.
            val position = max(mediaPlayer.state.position, 0)
            val duration = max(mediaPlayer.state.duration, position)

            val args = mapOf<String, Any?>(
                "tag" to tag,
                "state" to state,
                "flags" to flags,
                "position" to position,
                "duration" to duration
            )

            // Sent without a result callback, so Dart's reply is ignored; nothing is sent while
            // the channel is null.
            methodChannel?.invokeMethod("onPlayerStateUpdated", args)
        }
    }

    /**
     * A player with a title shows in the media-session notification while it is playing or paused,
     * unless a meeting holds the session.
     */
    private fun updatePlatformMediaSession(mediaPlayer: MediaPlayer) {
        // A new callback is built on each call. Because it is a data class, it compares equal to
        // any callback built earlier for the same player.
        val callback = PlatformMediaSessionCallback(mediaPlayer)
        val metadata = mediaPlayer.metadata
        val title = metadata[MediaMetadata.METADATA_KEY_TITLE] as? String
        val state = mediaPlayer.state.state
        val playing = state == MediaPlayer.State.STATE_PLAYING
        // A player without a title, or one that is neither playing nor paused, gives up the
        // session.
        if (title.isNullOrEmpty() || (!playing && state != MediaPlayer.State.STATE_PAUSED)) {
            PlatformMediaSessionController.release(callback)
        } else if (PlatformMediaSessionController.callback.let { it == null || it is PlatformMediaSessionCallback }) {
            // The infix "and" binds tighter than "!=", so this tests the seekable bit. Rewind and
            // fast-forward are offered only for seekable players.
            val seekActions = if (mediaPlayer.state.stateFlags and MediaPlayer.State.STATE_FLAG_SEEKABLE != 0) {
                PlaybackStateCompat.ACTION_REWIND or PlaybackStateCompat.ACTION_FAST_FORWARD
            } else {
                0L
            }
            // A playing player offers pause and stop; a paused one offers play and stop; either
            // gets rewind and fast-forward when seekable.
            PlatformMediaSessionController.update(
                if (playing) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
                seekActions or PlaybackStateCompat.ACTION_STOP or if (playing) PlaybackStateCompat.ACTION_PAUSE else PlaybackStateCompat.ACTION_PLAY,
                callback,
                MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, metadata[MediaMetadata.METADATA_KEY_ARTIST] as? String)
                    .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, metadata[MediaMetadata.METADATA_KEY_ART_URI] as? String)
                    .build())
        }
    }

    private fun initializeToneGenerator() {
        // Releasing any existing generator first keeps a second initialize from leaving the old
        // one unreleased.
        this.destroyToneGenerator()
        try {
            // MAX_VOLUME is 100, so this sets the volume to 75. If construction throws, the field
            // stays null.
            this.toneGenerator = ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME * 3 / 4)
        } catch (_: Exception) {
        }
    }

    private fun destroyToneGenerator() {
        try {
            this.toneGenerator?.stopTone()
            this.toneGenerator?.release()
        } catch (_: Exception) {
        }
        // The field is cleared even if stopping or releasing threw.
        this.toneGenerator = null
    }

    private fun playTone(tone: String, duration: Int) {
        // Stopping first makes each new tone cut off the previous one.
        stopTone()

        try {
            // Each string names one DTMF key: "*" plays the star tone and "#" the pound tone. Any
            // other string plays nothing.
            when (tone) {
                "0" -> toneGenerator?.startTone(ToneGenerator.TONE_DTMF_0, duration)
                "1" -> toneGenerator?.startTone(ToneGenerator.TONE_DTMF_1, duration)
                "2" -> toneGenerator?.startTone(ToneGenerator.TONE_DTMF_2, duration)
                "3" -> toneGenerator?.startTone(ToneGenerator.TONE_DTMF_3, duration)
                "4" -> toneGenerator?.startTone(ToneGenerator.TONE_DTMF_4, duration)
                "5" -> toneGenerator?.startTone(ToneGenerator.TONE_DTMF_5, duration)
                "6" -> toneGenerator?.startTone(ToneGenerator.TONE_DTMF_6, duration)
                "7" -> toneGenerator?.startTone(ToneGenerator.TONE_DTMF_7, duration)
                "8" -> toneGenerator?.startTone(ToneGenerator.TONE_DTMF_8, duration)
                "9" -> toneGenerator?.startTone(ToneGenerator.TONE_DTMF_9, duration)
                "*" -> toneGenerator?.startTone(ToneGenerator.TONE_DTMF_S, duration)
                "#" -> toneGenerator?.startTone(ToneGenerator.TONE_DTMF_P, duration)
                "A" -> toneGenerator?.startTone(ToneGenerator.TONE_DTMF_A, duration)
                "B" -> toneGenerator?.startTone(ToneGenerator.TONE_DTMF_B, duration)
                "C" -> toneGenerator?.startTone(ToneGenerator.TONE_DTMF_C, duration)
                "D" -> toneGenerator?.startTone(ToneGenerator.TONE_DTMF_D, duration)
            }
        } catch (_: Exception) {
        }
    }

    private fun stopTone() {
        try {
            this.toneGenerator?.stopTone()
        } catch (_: java.lang.Exception) {
        }
    }

    private fun schedulePlayersUpdateJob() {
        // At most one job is kept, and it runs on the main dispatcher. When no player is playing,
        // any existing job is cancelled instead.
        if (MediaPlayers.getInstance().hasMediaPlayerInState(MediaPlayer.State.STATE_PLAYING)) {
            this.playersUpdateJob = this.playersUpdateJob ?: CoroutineScope(Dispatchers.Main).launch {
                runPlayersUpdate()
            }
        } else {
            this.cancelPlayersUpdateJob()
        }
    }

    private fun cancelPlayersUpdateJob() {
        // Clearing the reference lets the next schedule call launch a fresh job.
        this.playersUpdateJob?.cancel()
        this.playersUpdateJob = null
    }

    private suspend fun runPlayersUpdate() {
        // Waits before each round and checks again after each one, so the loop ends once no player
        // is left playing.
        while (MediaPlayers.getInstance().hasMediaPlayerInState(MediaPlayer.State.STATE_PLAYING)) {
            delay(PLAYERS_UPDATE_INTERVAL)
            // Only playing players are refreshed and pushed; the positions of paused or idle
            // players do not change between events.
            MediaPlayers.getInstance().iterate { player ->
                if (player.state.state == MediaPlayer.State.STATE_PLAYING) {
                    player.updateState()
                    sendPlayerUpdate(player)
                }
                true
            }
        }
    }
}

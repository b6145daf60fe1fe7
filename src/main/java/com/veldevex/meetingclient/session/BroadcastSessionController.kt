/*
 * Tracks a media broadcast on the bridge, with its URL, duration and position, and lets a
 * moderator start, stop or seek it. doUpdateState derives the state and action bits and fills the
 * four broadcast fields only while a broadcast is active. On entering the active state it starts a
 * one-second loop on the Handler that rereads the state until it leaves ACTIVE. performAction
 * checks the bits, calls the bridge and then refreshes at once through updateState; destroy
 * removes the pending loop.
 */
package com.veldevex.meetingclient.session

import android.os.Handler
import com.telvovia.meetingclient.jni.JniSessionController

/**
 * A moderator plays a media file into the meeting, as audio or as a shared screen. While it
 * plays, the position is reread every second.
 */
abstract class BroadcastSessionController : SessionController() {

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_READY = 1
        const val STATE_ACTIVE = 2

        const val ACTION_START = 1
        const val ACTION_STOP = 2
        const val ACTION_SEEK = 4

        private const val POSITION_INTERVAL = 1000L
    }

    data class ActionParams(val url: String?, val screenSharing: Boolean?, val password: String?, val position: Int?)

    var audioUrl: String = ""
        private set
    var screenSharingUrl: String = ""
        private set
    var duration: Int = 0
        private set
    var position: Int = 0
        private set

    /**
     * Handler() binds to the Looper of the thread that builds the controller, so the position loop
     * runs on that thread.
     */
    private val handler = Handler()
    private val positionRunnable = object : Runnable {
        override fun run() {
            updateState()
            // The loop reschedules itself only while the state is ACTIVE, so it ends by itself
            // once the broadcast stops.
            if (_state == STATE_ACTIVE) {
                handler.postDelayed(this, POSITION_INTERVAL)
            }
        }
    }

    override fun initialize() {
        super.initialize()
        addJniListeners(attendees = true)
    }

    override fun destroy() {
        super.destroy()
        handler.removeCallbacks(positionRunnable)
    }

    override fun doUpdateState(): Boolean {
        val state = withJniClient { jniClient ->
            when {
                // A running broadcast is ACTIVE for any client; READY is only for a moderator when
                // none runs.
                jniClient.jniSessionController.isFeatureActive(JniSessionController.FEATURE_BROADCAST) -> STATE_ACTIVE
                jniClient.jniSessionController.isModerator -> STATE_READY
                else -> null
            }
        } ?: STATE_INACTIVE
        val actions = when (state) {
            STATE_READY -> ACTION_START
            STATE_ACTIVE -> ACTION_STOP or ACTION_SEEK
            else -> 0
        }
        val broadcast = withJniClient { jniClient ->
            val sessionController = jniClient.jniSessionController
            // The URL fills the screen-sharing slot or the audio slot according to
            // isBroadcastScreenSharing, and the other slot stays empty. Whenever the state is not
            // ACTIVE, all four values are replaced by empty strings and zeros.
            listOf(if (sessionController.isBroadcastScreenSharing) "" else sessionController.broadcastUrl,
                if (sessionController.isBroadcastScreenSharing) sessionController.broadcastUrl else "",
                sessionController.broadcastDuration, sessionController.broadcastPosition)
        }?.takeIf { state == STATE_ACTIVE } ?: listOf("", "", 0, 0)
        // Posted only on the switch into ACTIVE, checked before commitState, so one loop runs per
        // broadcast rather than one per update.
        if (state == STATE_ACTIVE && _state != STATE_ACTIVE) {
            handler.postDelayed(positionRunnable, POSITION_INTERVAL)
        }
        val changed = commitState(state, actions)
        // Compares the new values in slot order against the current fields, so only a real change
        // in state, actions or broadcast data reports true.
        if (!changed && broadcast == listOf(audioUrl, screenSharingUrl, duration, position)) {
            return false
        }
        audioUrl = broadcast[0] as String
        screenSharingUrl = broadcast[1] as String
        duration = broadcast[2] as Int
        position = broadcast[3] as Int
        return true
    }

    fun performAction(action: Int?, params: ActionParams?): Any? {
        // Bits not currently offered return at once; a value matching no single constant passes
        // here but reaches no branch below.
        if (action == null || action and _actions == 0) {
            return null
        }
        withJniClient { jniClient ->
            when (action) {
                // Starting needs a non-empty URL; the password defaults to an empty string and
                // screen sharing to false.
                ACTION_START -> if (!params?.url.isNullOrEmpty()) {
                    jniClient.jniSessionController.startBroadcast(params?.url, params?.screenSharing == true, params?.password ?: "")
                }
                ACTION_STOP -> jniClient.jniSessionController.stopBroadcast()
                ACTION_SEEK -> params?.position?.let { jniClient.jniSessionController.seekBroadcast(it) }
            }
        }
        // Refreshes right away so the new state shows without waiting for the next update.
        updateState()
        return null
    }
}

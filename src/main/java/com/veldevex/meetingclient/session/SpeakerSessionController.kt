/*
 * Reports the speakerphone as inactive unless the joined meeting's voice is active, and otherwise
 * as on or off by the audio router's current route, with the opposite switch as the only action.
 * It rereads on voice events and on every audio router change. performAction drives the router
 * directly and leaves the new state to those listeners.
 */
package com.veldevex.meetingclient.session

import com.telvovia.commonlib.media.AudioRouter
import com.telvovia.meetingclient.jni.JniVoiceController

/**
 * The speakerphone for the meeting's audio, while the client has internet audio.
 */
abstract class SpeakerSessionController : SessionController() {

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_OFF = 1
        const val STATE_ON = 2

        const val ACTION_ACTIVATE = 1
        const val ACTION_DEACTIVATE = 2
    }

    private val audioRouterListener = AudioRouter.Listener { updateState() }

    override fun initialize() {
        super.initialize()
        addJniListeners(voice = true)
        AudioRouter.getInstance().addListener(audioRouterListener)
    }

    /**
     * The router listener is removed here because the base destroy removes only the engine
     * listeners.
     */
    override fun destroy() {
        super.destroy()
        AudioRouter.getInstance().removeListener(audioRouterListener)
    }

    override fun doUpdateState(): Boolean {
        // Any voice state other than STATE_ACTIVE, or no joined meeting, gives STATE_INACTIVE and
        // no actions.
        val voice = withJniClient { jniClient -> jniClient.jniVoiceController.state == JniVoiceController.STATE_ACTIVE } ?: false
        val state = when {
            !voice -> STATE_INACTIVE
            AudioRouter.getInstance().route == AudioRouter.ROUTE_SPEAKER -> STATE_ON
            else -> STATE_OFF
        }
        return commitState(state, when (state) {
            STATE_OFF -> ACTION_ACTIVATE
            STATE_ON -> ACTION_DEACTIVATE
            else -> 0
        })
    }

    fun performAction(action: Int?): Any? {
        if (action == null || action and _actions == 0) {
            return null
        }
        when (action) {
            ACTION_ACTIVATE -> AudioRouter.getInstance().activateSpeaker()
            ACTION_DEACTIVATE -> AudioRouter.getInstance().deactivateSpeaker()
        }
        return null
    }
}

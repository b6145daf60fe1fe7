package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniScreenSharingController

/**
 * Showing the meeting's shared screen or video on a cast display: available while the meeting
 * has something to show; the user turns the presentation on and off.
 */
abstract class CastSessionController : SessionController() {

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_AVAILABLE = 1
        const val STATE_PRESENTING = 2

        const val ACTION_START_PRESENTATION = 1
        const val ACTION_STOP_PRESENTATION = 2
    }

    var isPresentationEnabled = false
        private set

    override fun initialize() {
        super.initialize()
        addJniListeners(video = true, screenSharing = true)
    }

    override fun doUpdateState(): Boolean {
        val available = withJniClient { jniClient ->
            jniClient.jniScreenSharingController.state == JniScreenSharingController.STATE_INBOUND ||
                    jniClient.jniVideoController.streams != 0
        } ?: false
        if (!available) {
            isPresentationEnabled = false
        }
        val state = when {
            !available -> STATE_INACTIVE
            isPresentationEnabled -> STATE_PRESENTING
            else -> STATE_AVAILABLE
        }
        return commitState(state, when (state) {
            STATE_AVAILABLE -> ACTION_START_PRESENTATION
            STATE_PRESENTING -> ACTION_STOP_PRESENTATION
            else -> 0
        })
    }

    fun performAction(action: Int?): Any? {
        if (action == null || action and _actions == 0) {
            return null
        }
        when (action) {
            ACTION_START_PRESENTATION -> isPresentationEnabled = true
            ACTION_STOP_PRESENTATION -> isPresentationEnabled = false
        }
        updateState()
        return null
    }
}

/*
 * Tracks the client's mute state and whether a group mute binds it. The group mute value is kept
 * between updates so its lifting can be noticed. A group mute never binds a moderator. While it
 * binds a muted client, no unmute action is offered. onUnmuteRequested fires once, on the update
 * where the binding ends and the client is still muted.
 */
package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniSessionController
import com.telvovia.meetingclient.jni.JniVoiceController

/**
 * The client's microphone in the meeting. While a group mute holds, only a moderator unmutes;
 * when it is lifted and the client is still muted, it is asked to unmute.
 */
abstract class MuteSessionController : SessionController() {

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_UNMUTED = 1
        const val STATE_MUTED = 2

        const val ACTION_MUTE = 1
        const val ACTION_UNMUTE = 2
    }

    abstract fun onUnmuteRequested()

    /**
     * The value from the previous doUpdateState; it starts false.
     */
    private var groupMuted = false

    override fun initialize() {
        super.initialize()
        addJniListeners(voice = true)
    }

    override fun doUpdateState(): Boolean {
        val state = withJniClient { jniClient ->
            when {
                jniClient.jniVoiceController.state != JniVoiceController.STATE_ACTIVE -> STATE_INACTIVE
                jniClient.jniVoiceController.isMute -> STATE_MUTED
                else -> STATE_UNMUTED
            }
        } ?: STATE_INACTIVE
        val groupMuted = withJniClient { jniClient ->
            jniClient.jniSessionController.isFeatureActive(JniSessionController.FEATURE_GROUP_MUTE) &&
                    !jniClient.jniSessionController.isModerator
        } ?: false
        // Only a change from true to false counts. A client muted under a group mute gets an
        // unmute request when it is lifted; an unmuted client does not.
        val unmuteRequested = this.groupMuted && !groupMuted && state == STATE_MUTED
        this.groupMuted = groupMuted
        val changed = commitState(state, when (state) {
            STATE_UNMUTED -> ACTION_MUTE
            STATE_MUTED -> if (groupMuted) 0 else ACTION_UNMUTE
            else -> 0
        })
        // Called after commitState, so the unmute action is already offered when the callback
        // runs.
        if (unmuteRequested) {
            onUnmuteRequested()
        }
        return changed
    }

    fun performAction(action: Int?): Any? {
        if (action != null && action and _actions != 0 && (action == ACTION_MUTE || action == ACTION_UNMUTE)) {
            withJniClient { jniClient -> jniClient.jniVoiceController.setMute(action == ACTION_MUTE) }
        }
        return null
    }
}

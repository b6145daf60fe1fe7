/*
 * Reports the internet audio state from the JNI voice controller and offers sending DTMF digits
 * only while that audio is active. doUpdateState notes a switch into the active state before
 * commitState runs. On such a switch it calls onMicrophoneAccessError when RECORD_AUDIO is not
 * granted.
 */
package com.veldevex.meetingclient.session

import android.Manifest
import com.telvovia.commonlib.permissions.PermissionsController
import com.telvovia.meetingclient.jni.JniVoiceController

/**
 * The client's internet audio: DTMF digits while it is active, and a report when it becomes
 * active without access to the microphone.
 */
abstract class AudioSessionController : SessionController() {

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1

        const val ACTION_SEND_DTMF = 1
    }

    data class ActionParams(val dtmf: String?)

    abstract fun onMicrophoneAccessError()

    override fun initialize() {
        super.initialize()
        addJniListeners(voice = true)
    }

    override fun doUpdateState(): Boolean {
        // The block yields null when voice is not active, so the elvis maps both an inactive voice
        // controller and a missing client to STATE_INACTIVE.
        val state = withJniClient { jniClient ->
            if (jniClient.jniVoiceController.state == JniVoiceController.STATE_ACTIVE) STATE_ACTIVE else null
        } ?: STATE_INACTIVE
        // Checked before commitState, so the comparison is against the previous state and a pass
        // that stays active does not repeat the error report.
        val becameActive = state == STATE_ACTIVE && _state != STATE_ACTIVE
        val changed = commitState(state, if (state == STATE_ACTIVE) ACTION_SEND_DTMF else 0)
        if (becameActive && !PermissionsController.getInstance().isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
            onMicrophoneAccessError()
        }
        return changed
    }

    fun performAction(action: Int?, params: ActionParams?): Any? {
        // DTMF goes out only when the action is among the current bits, which doUpdateState sets
        // only while active, and the digit string is non-empty; the result is always null.
        if (action == ACTION_SEND_DTMF && action and _actions != 0 && !params?.dtmf.isNullOrEmpty()) {
            withJniClient { jniClient -> jniClient.jniVoiceController.sendDtmf(params?.dtmf) }
        }
        return null
    }
}

/*
 * Reports recording when the joined meeting's soft-phone recording feature is on, ready when it is
 * off, and inactive with no joined meeting. Its one allowed action follows from that state. It
 * adds no listeners of its own and is reread on the base class's client and session events,
 * feature changes among them.
 */
package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniSessionController

/**
 * Records a soft-phone call (its id, number and caller name) through the joined meeting's
 * bridge, and stops.
 */
abstract class SoftPhoneRecordSessionController : SessionController() {

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_READY = 1
        const val STATE_RECORDING = 2

        const val ACTION_START = 1
        const val ACTION_STOP = 2
    }

    data class ActionParams(val callId: String?, val phoneNumber: String?, val name: String?)

    override fun doUpdateState(): Boolean {
        val state = withJniClient { jniClient ->
            if (jniClient.jniSessionController.isFeatureActive(JniSessionController.FEATURE_SOFT_PHONE_RECORDING)) STATE_RECORDING
            else STATE_READY
        } ?: STATE_INACTIVE
        return commitState(state, when (state) {
            STATE_READY -> ACTION_START
            STATE_RECORDING -> ACTION_STOP
            else -> 0
        })
    }

    fun performAction(action: Int?, params: ActionParams?): Any? {
        // An action whose bit is not among the committed actions is ignored, so a start while
        // recording does nothing.
        if (action == null || action and _actions == 0) {
            return null
        }
        withJniClient { jniClient ->
            when (action) {
                // Start needs a non-empty call id; a missing number or name is sent as an empty
                // string.
                ACTION_START -> if (!params?.callId.isNullOrEmpty()) {
                    jniClient.jniSessionController.setSoftPhoneRecording(params?.callId, params?.phoneNumber ?: "", params?.name ?: "")
                }
                ACTION_STOP -> jniClient.jniSessionController.setSoftPhoneRecording("", "", "")
            }
        }
        return null
    }
}

/*
 * Maps the client's hold state to this controller's state and flips it through the hold
 * controller. With no client, the state is inactive.
 */
package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniHoldController
import com.telvovia.meetingclient.jni.JniMeetingClient

/**
 * Puts the joined meeting on hold and takes it off.
 */
abstract class HoldSessionController : SessionController() {

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1
        const val STATE_ON_HOLD = 2

        const val ACTION_HOLD = 1
        const val ACTION_RESUME = 2
    }

    override fun doUpdateState(): Boolean {
        val state = withJniClient { jniClient ->
            if (jniClient.state == JniMeetingClient.STATE_ON_HOLD) STATE_ON_HOLD else STATE_ACTIVE
        } ?: STATE_INACTIVE
        return commitState(state, when (state) {
            STATE_ACTIVE -> ACTION_HOLD
            STATE_ON_HOLD -> ACTION_RESUME
            else -> 0
        })
    }

    fun performAction(action: Int?): Any? {
        // HOLD and RESUME both toggle, so the direction comes from the action set. On hold only
        // RESUME (2) is offered, so HOLD gives 1 and 2 = 0 and is ignored.
        if (action != null && action and _actions != 0 && (action == ACTION_HOLD || action == ACTION_RESUME)) {
            JniHoldController.getInstance().toggleState()
        }
        return null
    }
}

/*
 * Derives the client's question state from its own attendee record while a Q&A session runs, and
 * raises or withdraws the question through the session controller. The state is inactive for
 * moderators, when the attendee is missing, or when there is no Q&A.
 */
package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniSessionController

/**
 * The client's question in a Q&A session: asked, withdrawn, and given the floor.
 */
abstract class QuestionSessionController : SessionController() {

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_NONE = 1
        const val STATE_REQUESTED = 2
        const val STATE_TALKING = 3

        const val ACTION_ASK = 1
        const val ACTION_WITHDRAW = 2
    }

    override fun initialize() {
        super.initialize()
        addJniListeners(attendees = true)
    }

    override fun doUpdateState(): Boolean {
        val state = withJniClient { jniClient ->
            val attendee = jniClient.jniSessionController.clientAttendee
            when {
                attendee == null || jniClient.jniSessionController.isModerator ||
                        !jniClient.jniSessionController.isFeatureActive(JniSessionController.FEATURE_QA) -> STATE_INACTIVE
                // Talking wins over requested. While talking no action is offered, so withdraw is
                // unavailable then.
                attendee.isQaTalk -> STATE_TALKING
                attendee.isQaRequest -> STATE_REQUESTED
                else -> STATE_NONE
            }
        } ?: STATE_INACTIVE
        return commitState(state, when (state) {
            STATE_NONE -> ACTION_ASK
            STATE_REQUESTED -> ACTION_WITHDRAW
            else -> 0
        })
    }

    fun performAction(action: Int?): Any? {
        // ASK sets the request and WITHDRAW clears it, each only while it is in the current action
        // set.
        if (action != null && action and _actions != 0 && (action == ACTION_ASK || action == ACTION_WITHDRAW)) {
            withJniClient { jniClient -> jniClient.jniSessionController.setQuestionRequested(action == ACTION_ASK) }
        }
        return null
    }
}

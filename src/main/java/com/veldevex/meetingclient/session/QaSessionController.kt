/*
 * Handles Q&A as a session feature through the base class's feature helpers, with FEATURE_QA and
 * the start and stop actions. initialize asks for attendee and attribute listeners.
 */
package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniSessionController

/**
 * A moderator may run a Q&A session, where attendees queue their questions, and end it.
 */
abstract class QaSessionController : SessionController() {

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1

        const val ACTION_START = 1
        const val ACTION_STOP = 2
    }

    override fun initialize() {
        super.initialize()
        addJniListeners(attendees = true, attributes = true)
    }

    override fun doUpdateState(): Boolean =
        updateFeatureState(JniSessionController.FEATURE_QA, ACTION_START, ACTION_STOP)

    fun performAction(action: Int?): Any? =
        performFeatureAction(action, JniSessionController.FEATURE_QA, ACTION_START, ACTION_STOP)
}

/*
 * Handles the meeting lock as a session feature through the base class's feature helpers, with
 * FEATURE_LOCK and the lock and unlock actions. initialize asks for attendee and attribute
 * listeners.
 */
package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniSessionController

/**
 * A moderator may lock the meeting, so no one else joins, and unlock it.
 */
abstract class LockSessionController : SessionController() {

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1

        const val ACTION_LOCK = 1
        const val ACTION_UNLOCK = 2
    }

    override fun initialize() {
        super.initialize()
        addJniListeners(attendees = true, attributes = true)
    }

    override fun doUpdateState(): Boolean =
        updateFeatureState(JniSessionController.FEATURE_LOCK, ACTION_LOCK, ACTION_UNLOCK)

    fun performAction(action: Int?): Any? =
        performFeatureAction(action, JniSessionController.FEATURE_LOCK, ACTION_LOCK, ACTION_UNLOCK)
}

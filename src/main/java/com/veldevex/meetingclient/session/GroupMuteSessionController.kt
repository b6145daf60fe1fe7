/*
 * Handles group mute as a session feature: doUpdateState and performAction pass FEATURE_GROUP_MUTE
 * and the two actions to the base class's feature helpers, and initialize asks for attendee
 * listeners.
 */
package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniSessionController

/**
 * A moderator mutes every attendee but the moderators at once, and lifts it.
 */
abstract class GroupMuteSessionController : SessionController() {

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1

        const val ACTION_ACTIVATE = 1
        const val ACTION_DEACTIVATE = 2
    }

    override fun initialize() {
        super.initialize()
        addJniListeners(attendees = true)
    }

    override fun doUpdateState(): Boolean =
        updateFeatureState(JniSessionController.FEATURE_GROUP_MUTE, ACTION_ACTIVATE, ACTION_DEACTIVATE)

    fun performAction(action: Int?): Any? =
        performFeatureAction(action, JniSessionController.FEATURE_GROUP_MUTE, ACTION_ACTIVATE, ACTION_DEACTIVATE)
}

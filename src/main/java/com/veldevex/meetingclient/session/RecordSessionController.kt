/*
 * Handles recording as a session feature through the base class's feature helpers, with
 * FEATURE_RECORDING and the start and stop actions. The feature state has one extra condition.
 */
package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniSessionController
import com.telvovia.meetingclient.jni.model.MeetingAttributes

/**
 * A moderator may record the meeting, when its recording attribute allows it, and stop.
 */
abstract class RecordSessionController : SessionController() {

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

    /**
     * The extra condition is a recording attribute that is present with a nonzero value. A missing
     * attribute counts as 0.
     */
    override fun doUpdateState(): Boolean =
        updateFeatureState(JniSessionController.FEATURE_RECORDING, ACTION_START, ACTION_STOP) { jniClient ->
            (jniClient.jniMeetingAttributes.attributes.getAttribute(MeetingAttributes.RecordingAttribute::class.java)?.intValue ?: 0) != 0
        }

    fun performAction(action: Int?): Any? =
        performFeatureAction(action, JniSessionController.FEATURE_RECORDING, ACTION_START, ACTION_STOP)
}

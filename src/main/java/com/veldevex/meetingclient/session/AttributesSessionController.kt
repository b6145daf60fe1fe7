/*
 * Turns the bridge's meeting attributes into a flat map keyed by the attr* names, and exposes each
 * entry through a typed getter. Each doUpdateState pass rereads the attributes from the JNI
 * client. When no client is reachable it falls back to the defaults of an empty MeetingAttributes.
 * The new map replaces the old one only when it or the controller state differs. initialize
 * registers the JNI attributes listener after the base setup.
 */
package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.model.MeetingAttributes

/**
 * The meeting's attributes as the bridge holds them; a moderator changes them through
 * ClientSessionController.ACTION_APPLY_ATTRIBUTES.
 */
abstract class AttributesSessionController : SessionController() {

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1

        /**
         * Inline and reified so each call looks the attribute up by its class, T::class.java, with
         * no class argument passed in.
         */
        private inline fun <reified T : MeetingAttributes.BooleanAttribute> MeetingAttributes.bool(): Boolean =
            getAttribute(T::class.java)?.booleanValue ?: false

        private inline fun <reified T : MeetingAttributes.IntAttribute> MeetingAttributes.int(): Int =
            getAttribute(T::class.java)?.intValue ?: 0

        /**
         * The attributes under the attr* names Dart reads and sends back; a missing attribute
         * reads false or 0.
         */
        fun readAttributes(attributes: MeetingAttributes): Map<String, Any> = mapOf(
            "attrShowAttendees" to attributes.bool<MeetingAttributes.ShowAttendeesAttribute>(),
            "attrAnnounceAttendeesCount" to attributes.bool<MeetingAttributes.AnnounceAttendeesCountAttribute>(),
            "attrEntryExitTones" to (attributes.bool<MeetingAttributes.EntryTonesAttribute>() ||
                    attributes.bool<MeetingAttributes.ExitTonesAttribute>()),
            "attrAskJobCode" to attributes.bool<MeetingAttributes.AskJobCodeAttribute>(),
            "attrChat" to attributes.int<MeetingAttributes.ChatAttribute>(),
            "attrChatPolicy" to attributes.int<MeetingAttributes.ChatPolicyAttribute>(),
            "attrRecording" to attributes.int<MeetingAttributes.RecordingAttribute>(),
            "attrLobby" to attributes.int<MeetingAttributes.LobbyAttribute>(),
            "attrStartWait" to attributes.int<MeetingAttributes.StartWaitAttribute>(),
            "attrStopWait" to attributes.int<MeetingAttributes.StopWaitAttribute>(),
            "attrSubConference" to attributes.int<MeetingAttributes.SubConferenceAttribute>(),
            "attrScreenSharing" to attributes.int<MeetingAttributes.ScreenSharingAttribute>(),
            "attrVideo" to attributes.int<MeetingAttributes.VideoAttribute>()
        )
    }

    /**
     * Starts from an empty MeetingAttributes, so every key exists before the first update and the
     * getters below never meet a missing entry.
     */
    private var attributes: Map<String, Any> = readAttributes(MeetingAttributes())

    /**
     * Each getter casts its entry; the casts hold because readAttributes always fills every key
     * with a Boolean or an Int of the matching kind.
     */
    val showAttendees: Boolean get() = attributes["attrShowAttendees"] as Boolean
    val announceAttendeesCount: Boolean get() = attributes["attrAnnounceAttendeesCount"] as Boolean
    /**
     * True when either the entry or the exit tone attribute is set, because readAttributes ORs the
     * two into one entry; the two tones cannot be told apart here.
     */
    val entryExitTones: Boolean get() = attributes["attrEntryExitTones"] as Boolean
    val askJobCode: Boolean get() = attributes["attrAskJobCode"] as Boolean
    val chat: Int get() = attributes["attrChat"] as Int
    val chatPolicy: Int get() = attributes["attrChatPolicy"] as Int
    val recording: Int get() = attributes["attrRecording"] as Int
    val lobby: Int get() = attributes["attrLobby"] as Int
    val startWait: Int get() = attributes["attrStartWait"] as Int
    val stopWait: Int get() = attributes["attrStopWait"] as Int
    val subConference: Int get() = attributes["attrSubConference"] as Int
    val screenSharing: Int get() = attributes["attrScreenSharing"] as Int
    val video: Int get() = attributes["attrVideo"] as Int

    override fun initialize() {
        super.initialize()
        addJniListeners(attributes = true)
    }

    override fun doUpdateState(): Boolean {
        // Without a JNI client the attributes reset to an empty MeetingAttributes' defaults rather
        // than keeping the last values read.
        val attributes = withJniClient(null, null) { jniClient ->
            readAttributes(jniClient.jniMeetingAttributes.attributes)
        } ?: readAttributes(MeetingAttributes())
        // ACTIVE exactly when a JNI client is reachable; this controller offers no action bits,
        // hence the 0 passed to commitState.
        val state = withJniClient(null, null) { STATE_ACTIVE } ?: STATE_INACTIVE
        val changed = commitState(state, 0)
        // Map equality compares contents, so a fresh map with the same values counts as unchanged
        // and the pass returns false.
        if (!changed && attributes == this.attributes) {
            return false
        }
        this.attributes = attributes
        return true
    }
}

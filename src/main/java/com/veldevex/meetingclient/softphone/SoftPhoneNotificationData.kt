/*
 * Holds the values of one soft-phone notification of any kind, with empty strings, nulls and zeros
 * in the unused fields. apply returns a changed copy, so a notification can be built up step by
 * step.
 */
package com.veldevex.meetingclient.softphone

/**
 * What a soft-phone notification shows: a message, an incoming call, a missed call or a voicemail.
 * Times are in milliseconds.
 */
data class SoftPhoneNotificationData(
    val chatId: String = "",
    val text: String = "",
    val formattedPhoneNumber: String? = null,
    val senderName: String? = null,
    val messageTime: Long = 0,
    val incomingCallId: Long = 0,
    val incomingCallPhoneNumber: String? = null,
    val incomingCallName: String? = null,
    val missedCallPhoneNumber: String? = null,
    val missedCallName: String? = null,
    val missedCallTime: Long = 0,
    val voicemailPhoneNumber: String? = null,
    val voicemailName: String? = null,
    val voicemailTime: Long = 0
) {
    /**
     * A copy with the named values given; the others are kept.
     */
    fun apply(
        chatId: String = this.chatId,
        text: String = this.text,
        formattedPhoneNumber: String? = this.formattedPhoneNumber,
        senderName: String? = this.senderName,
        messageTime: Long = this.messageTime,
        incomingCallId: Long = this.incomingCallId,
        incomingCallPhoneNumber: String? = this.incomingCallPhoneNumber,
        incomingCallName: String? = this.incomingCallName,
        missedCallPhoneNumber: String? = this.missedCallPhoneNumber,
        missedCallName: String? = this.missedCallName,
        missedCallTime: Long = this.missedCallTime,
        voicemailPhoneNumber: String? = this.voicemailPhoneNumber,
        voicemailName: String? = this.voicemailName,
        voicemailTime: Long = this.voicemailTime
    ): SoftPhoneNotificationData {
        // The constructor is called by position, so a new field must be added to the class, to
        // apply's parameters and to this call in the same order; a misplaced String? field among
        // its neighbours would still compile. Example: data.apply(text = "hi") keeps every other
        // field of data.
        return SoftPhoneNotificationData(
            chatId,
            text,
            formattedPhoneNumber,
            senderName,
            messageTime,
            incomingCallId,
            incomingCallPhoneNumber,
            incomingCallName,
            missedCallPhoneNumber,
            missedCallName,
            missedCallTime,
            voicemailPhoneNumber,
            voicemailName,
            voicemailTime
        )
    }
}

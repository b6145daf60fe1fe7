/*
 * Immutable value handed from the presence code to the notification builders. Every field defaults
 * to empty or 0, so an instance may carry only chat and message values or only chat and call
 * values.
 */
package com.veldevex.meetingclient.presence

/**
 * What a presence notification shows. Times are in milliseconds.
 */
data class PresenceNotificationData(
    val chatId: String = "",
    val chatIsGroup: Boolean = false,
    val messageType: String = "",
    val messageText: String = "",
    val messageSenderId: String = "",
    val messageSenderName: String = "",
    val messageTime: Long = 0,
    val callCallerId: String = "",
    val callCallerName: String = "",
    val callTime: Long = 0
) {
    /**
     * A copy with the chat and call values given; the others are kept.
     */
    fun apply(
        chatId: String = this.chatId,
        chatIsGroup: Boolean = this.chatIsGroup,
        callCallerId: String = this.callCallerId,
        callCallerName: String = this.callCallerName,
        callTime: Long = this.callTime
    ): PresenceNotificationData {
        // copy() returns a new instance and leaves the receiver unchanged, so an instance already
        // passed to a running show coroutine is not altered.
        return copy(
            chatId = chatId,
            chatIsGroup = chatIsGroup,
            callCallerId = callCallerId,
            callCallerName = callCallerName,
            callTime = callTime
        )
    }
}

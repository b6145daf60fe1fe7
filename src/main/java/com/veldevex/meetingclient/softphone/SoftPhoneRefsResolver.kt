/*
 * Asks the soft-phone client to resolve a ref and passes a listener that records the chat id the
 * client reports through onChatUpdated.
 */
package com.veldevex.meetingclient.softphone

import com.telvovia.meetingclient.jni.JniSoftPhoneClient

/**
 * Reads what a ref of the soft-phone client refers to. resolve() returns the client's code (2 for
 * a chat, 0 for an unknown ref or no client) and fills the fields of that kind. Main thread only.
 */
object SoftPhoneRefsResolver {
    /**
     * The resolved chat's id, the phone number of the conversation.
     */
    var chatId: String? = null
        private set

    private val listener = object : JniSoftPhoneClient.InstanceListenerImpl() {
        override fun onChatUpdated(
            ref: Long,
            id: String?,
            phoneNumber: String?,
            moreMessagesAvailable: Boolean,
            fetchingMessages: Boolean,
            unreadMessagesCount: Int,
            accessTime: Long,
            messages: LongArray?
        ) {
            // chatId is not cleared before a resolve, so it keeps the last reported id until
            // another chat is reported.
            chatId = id
        }
    }

    fun resolve(ref: Long): Int {
        return JniSoftPhoneClient.Instance.get()?.resolveRef(ref, listener) ?: 0
    }
}

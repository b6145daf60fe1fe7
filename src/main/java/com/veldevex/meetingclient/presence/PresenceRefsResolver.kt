/*
 * Resolves a presence-client ref by passing one shared listener to resolveRef. The callback for
 * the ref's kind copies its values into this object's public fields, which callers read after
 * resolve() returns. For a chat, resolve() also resolves each member ref through the same listener
 * to build chatMembers.
 */
package com.veldevex.meetingclient.presence

import com.telvovia.meetingclient.jni.JniPresenceClient

/**
 * Reads what a ref of the presence client refers to. resolve() returns the client's code (1 chat,
 * 2 message, 3 user, 4 call, 0 unknown or no client) and fills the fields of that kind; the
 * fields of other kinds keep their last values. Main thread only.
 */
object PresenceRefsResolver {
    /**
     * The fields are plain vars on a singleton, so a second resolve() overwrites what the first
     * stored; callers must read them before resolving again.
     */
    var chatId: String = ""
        private set
    var chatGroup: Boolean = false
        private set
    var chatNotificationsEnabled: Boolean = false
        private set
    var chatTitle: String? = null
        private set
    var chatPeerRef: Long = 0
        private set

    /**
     * The names of the chat's members, comma separated.
     */
    var chatMembers: String = ""
        private set

    var messageType: Int = 0
        private set
    var messageMetaType: Int = 0
        private set
    var messageGuest: Boolean = false
        private set
    var messageGuestName: String = ""
        private set
    var messageText: String = ""
        private set
    var messageSentTime: Long = 0
        private set
    var messageEditTime: Long = 0
        private set
    var messageAttachmentType: Int = 0
        private set

    var userId: Long = 0
        private set
    var userName: String = ""
        private set

    var callId: Long = 0
        private set
    var callIncoming: Boolean = false
        private set

    /**
     * Member refs of the last chat resolved. They are replaced on each chat callback, so they
     * always belong to the chat whose fields are shown.
     */
    private var memberRefs: LongArray = LongArray(0)

    private val listener = object : JniPresenceClient.InstanceListenerImpl() {
        override fun onUserUpdated(ref: Long, id: Long, name: String?, statusCode: Int, statusText: String?) {
            userId = id
            // A null name is stored as an empty string, like the other nullable text values.
            userName = name ?: ""
        }

        override fun onChatUpdated(
            ref: Long,
            id: String?,
            group: Boolean,
            notificationsEnabled: Boolean,
            title: String?,
            isFavorite: Boolean,
            peerRef: Long,
            callRef: Long,
            searchControllerRef: Long,
            moreMessagesAvailable: Boolean,
            fetchingMessages: Boolean,
            unreadMessagesCount: Int,
            accessTime: Long,
            mrsTime: Long,
            members: LongArray?,
            guests: LongArray?,
            messages: LongArray?
        ) {
            chatId = id ?: ""
            chatGroup = group
            chatNotificationsEnabled = notificationsEnabled
            chatTitle = title
            chatPeerRef = peerRef
            // A chat with no members array gets an empty one, so chatMembers becomes an empty
            // string.
            memberRefs = members ?: LongArray(0)
        }

        override fun onMessageUpdated(
            ref: Long,
            chatRef: Long,
            type: Int,
            metaType: Int,
            senderRef: Long,
            guest: Boolean,
            guestName: String?,
            outbound: Boolean,
            unread: Boolean,
            text: String?,
            sentTime: Long,
            editTime: Long,
            quoteMessageRef: Long,
            attachmentType: Int,
            attachmentName: String?,
            attachmentFile: String?,
            reactionUserRefs: LongArray?,
            reactionCodes: IntArray?
        ) {
            messageType = type
            messageMetaType = metaType
            messageGuest = guest
            messageGuestName = guestName ?: ""
            messageText = text ?: ""
            messageSentTime = sentTime
            messageEditTime = editTime
            messageAttachmentType = attachmentType
        }

        override fun onCallUpdated(
            ref: Long,
            id: Long,
            state: Int,
            outbound: Boolean,
            joined: Boolean,
            incoming: Boolean,
            meetingId: String?,
            accessCode: String?,
            pin: String?
        ) {
            callId = id
            callIncoming = incoming
        }
    }

    fun resolve(ref: Long): Int {
        // With no client instance nothing is resolved and every field keeps its last value.
        val client = JniPresenceClient.Instance.get() ?: return 0
        val code = client.resolveRef(ref, listener)
        if (code == 1) {
            // Member names are read with the user fields kept, so a caller may go on with them
            val keptUserId = userId
            val keptUserName = userName
            // Each member ref that resolves as a user (code 3) adds the userName its callback has
            // just stored; other refs are skipped. Example: refs that resolve to users X and Y and
            // to one call give "X, Y".
            chatMembers = memberRefs.toList()
                .mapNotNull { if (client.resolveRef(it, listener) == 3) userName else null }
                .joinToString(", ")
            userId = keptUserId
            userName = keptUserName
        }
        // The client's code is returned unchanged; any code other than 1 skips the member pass.
        return code
    }
}

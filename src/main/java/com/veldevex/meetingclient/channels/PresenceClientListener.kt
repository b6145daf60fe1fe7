/*
 * Bridges the native presence client to Flutter. Every callback of the instance listener becomes
 * one invokeMethod call on the presence channel through send, with the arguments packed into a map
 * keyed by the parameter names. Records are identified by numeric refs, and related records appear
 * only as refs or arrays of refs. The maps therefore carry the links between records, not the
 * linked records themselves.
 */
package com.veldevex.meetingclient.channels

import com.telvovia.meetingclient.jni.JniPresenceClient

/**
 * Forwards every event of the presence client to Dart under the event's own name, with the
 * event's parameters as a map. Events that arrive while the channel has no method channel are
 * dropped.
 */
class PresenceClientListener(private val presenceChannel: PresenceChannel) :
        JniPresenceClient.InstanceListener {

    /**
     * The method channel is read on each call, so events flow again as soon as one is set. Null
     * arguments reach Dart as null.
     */
    private fun send(method: String, args: Map<String, Any?>?) {
        presenceChannel.methodChannel?.invokeMethod(method, args)
    }

    override fun onJniPresenceClientDestroyed() {
        send("onClientDestroyed", null)
    }

    override fun onStateUpdated(state: Int, userRef: Long) {
        // Both values are Kotlin Int and Long, which Dart receives as int.
        send("onStateUpdated", mapOf("state" to state, "userRef" to userRef))
    }

    override fun onUserUpdated(ref: Long, id: Long, name: String?, statusCode: Int, statusText: String?) {
        // The nullable name and statusText go into the map as null when absent, and the codec
        // passes them on as Dart null.
        send("onUserUpdated", mapOf(
                "ref" to ref,
                "id" to id,
                "name" to name,
                "statusCode" to statusCode,
                "statusText" to statusText
        ))
    }

    override fun onChatsUpdated(ref: Long, refs: LongArray?, moreAvailable: Boolean, fetching: Boolean) {
        // The standard codec sends a LongArray as an Int64List; a null array arrives as null.
        send("onChatsUpdated", mapOf(
                "ref" to ref,
                "refs" to refs,
                "moreAvailable" to moreAvailable,
                "fetching" to fetching
        ))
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
        // The largest map: chat flags, counters, two times and three ref arrays. Each key equals
        // its parameter name, so the Dart side must read exactly these names.
        send("onChatUpdated", mapOf(
                "ref" to ref,
                "id" to id,
                "group" to group,
                "notificationsEnabled" to notificationsEnabled,
                "title" to title,
                "isFavorite" to isFavorite,
                "peerRef" to peerRef,
                "callRef" to callRef,
                "searchControllerRef" to searchControllerRef,
                "moreMessagesAvailable" to moreMessagesAvailable,
                "fetchingMessages" to fetchingMessages,
                "unreadMessagesCount" to unreadMessagesCount,
                "accessTime" to accessTime,
                "mrsTime" to mrsTime,
                "members" to members,
                "guests" to guests,
                "messages" to messages
        ))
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
        // The reactionUserRefs and reactionCodes arrays are sent separately, as Int64List and
        // Int32List; nothing here checks that their lengths match.
        send("onMessageUpdated", mapOf(
                "ref" to ref,
                "chatRef" to chatRef,
                "type" to type,
                "metaType" to metaType,
                "senderRef" to senderRef,
                "guest" to guest,
                "guestName" to guestName,
                "outbound" to outbound,
                "unread" to unread,
                "text" to text,
                "sentTime" to sentTime,
                "editTime" to editTime,
                "quoteMessageRef" to quoteMessageRef,
                "attachmentType" to attachmentType,
                "attachmentName" to attachmentName,
                "attachmentFile" to attachmentFile,
                "reactionUserRefs" to reactionUserRefs,
                "reactionCodes" to reactionCodes
        ))
    }

    override fun onMessageReceived(chatRef: Long, messageRef: Long, original: Boolean, outbound: Boolean, unread: Boolean) {
        // Only refs and three flags travel here; text, times and attachments are fields of
        // onMessageUpdated.
        send("onMessageReceived", mapOf(
                "chatRef" to chatRef,
                "messageRef" to messageRef,
                "original" to original,
                "outbound" to outbound,
                "unread" to unread
        ))
    }

    override fun onSearchControllerUpdated(
            ref: Long,
            chatRef: Long,
            text: String?,
            messages: LongArray?,
            moreAvailable: Boolean,
            contextRef: Long
    ) {
        // Carries a contextRef, while onSearchContextUpdated carries a controllerRef, so each side
        // names the other by ref.
        send("onSearchControllerUpdated", mapOf(
                "ref" to ref,
                "chatRef" to chatRef,
                "text" to text,
                "messages" to messages,
                "moreAvailable" to moreAvailable,
                "contextRef" to contextRef
        ))
    }

    override fun onSearchContextUpdated(
            ref: Long,
            controllerRef: Long,
            messageRef: Long,
            messages: LongArray?,
            moreBehind: Boolean,
            moreAhead: Boolean
    ) {
        // Sends the window of message refs and the two boolean flags as they arrive.
        send("onSearchContextUpdated", mapOf(
                "ref" to ref,
                "controllerRef" to controllerRef,
                "messageRef" to messageRef,
                "messages" to messages,
                "moreBehind" to moreBehind,
                "moreAhead" to moreAhead
        ))
    }

    override fun onCallStarted(chatRef: Long, callRef: Long) {
        // Start and end send only the chat and call refs; the call's state and meeting details
        // arrive through onCallUpdated.
        send("onCallStarted", mapOf("chatRef" to chatRef, "callRef" to callRef))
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
        // meetingId, accessCode and pin may be null and are passed on as they are.
        send("onCallUpdated", mapOf(
                "ref" to ref,
                "id" to id,
                "state" to state,
                "outbound" to outbound,
                "joined" to joined,
                "incoming" to incoming,
                "meetingId" to meetingId,
                "accessCode" to accessCode,
                "pin" to pin
        ))
    }

    override fun onCallEnded(chatRef: Long, callRef: Long) {
        send("onCallEnded", mapOf("chatRef" to chatRef, "callRef" to callRef))
    }
}

/*
 * Bridges a Flutter method channel to the native presence client, so that Dart code can run
 * sessions, chats, messages, message search and calls. Each inbound call goes from the handler
 * installed in doInitialize through handleRequest, which picks a handle*Method by name and replies
 * with that method's return value. The handlers read typed arguments from the call and forward
 * them to the shared JniPresenceClient.Instance.get() instance, which is null before a session is
 * started. doInitialize must run before any call is served, and doDestroy undoes its listener
 * registration.
 */
package com.veldevex.meetingclient.channels

import com.veldevex.meetingclient.presence.PresenceClientExtension
import com.veldevex.meetingclient.ui.activities.FlutterActivity
import com.telvovia.commonlib.utils.Log
import com.telvovia.meetingclient.jni.JniPresenceClient
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Lifecycle comes from Channel: doInitialize creates the channel and subscribes to the client, and
 * doDestroy drops the channel and unsubscribes.
 */
class PresenceChannel(flutterActivity: FlutterActivity) :
        Channel(flutterActivity) {
    companion object {
        /**
         * The Dart side must open a MethodChannel with exactly this name, or its calls never reach
         * this handler.
         */
        private const val CHANNEL: String =
                "com.telvovia.meetingclient/presenceChannel"

        private const val CONNECTION_STATE_DISCONNECTED = 0
        private const val CONNECTION_STATE_CONNECTING = 1
        private const val CONNECTION_STATE_CONNECTED = 2
        /**
         * Shared logger for inbound message traces and for failures caught while serving a
         * request.
         */
        private val LOGGER: Log.Logger =
                Log.Logger(PresenceChannel::class.java)
    }

    /**
     * Set by doInitialize and cleared by doDestroy, so it is null outside that span.
     */
    var methodChannel: MethodChannel? = null

    /**
     * Created once and kept in a field so that removeListener in doDestroy gets the same instance
     * that addListener registered. It is built with this channel.
     */
    private val presenceClientListener: PresenceClientListener = PresenceClientListener(this)

    /**
     * Creating the channel and registering the listener both happen here. Calling this twice would
     * add the same listener again.
     */
    override fun doInitialize(flutterEngine: FlutterEngine) {
        methodChannel = MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL
        ).apply {
            // Every inbound call passes through handleRequest inside this try block. A failure in
            // any handler therefore becomes an error reply rather than an uncaught exception.
            setMethodCallHandler(MethodChannel.MethodCallHandler { method, result ->
                run {
                    // An exception thrown while reading arguments or calling the client is logged and
                    // answered as an error.
                    try {
                        handleRequest(method, result)
                    } catch (e: java.lang.Exception) {
                        LOGGER.e(
                                "Failed to process flutter request [" + (method.method ?: "") + "]: " + e
                        )
                        // Example: if "setStatus" fails while reading "code", the log reads
                        // "Failed to process flutter request [setStatus]: ..." and Dart gets error
                        // code "error" with the exception message and no details. If the handler
                        // had already replied, this is a second reply.
                        result?.error("error", e.message, null)
                    }
                }
            })
        }
        // The listener stays registered with the client singleton until doDestroy removes it.
        JniPresenceClient.Instance.addListener(presenceClientListener)
    }

    /**
     * The channel reference is dropped before the listener is unsubscribed.
     */
    override fun doDestroy() {
        methodChannel = null
        JniPresenceClient.Instance.removeListener(presenceClientListener)
    }

    /**
     * Replies once per call: success with the handler's value for a known name, or notImplemented
     * for a null call or an unknown name. Handler return values go to Dart as is, so null means
     * "no value".
     */
    private fun handleRequest(method: MethodCall?, result: MethodChannel.Result?) {
        // With no call there is no name to dispatch on, so the request is treated as unknown.
        if (method == null) {
            if (result != null) {
                result.notImplemented()
            }
            return
        }
        // Tracing needs both the channel's verboseLogging flag and the global debug level, yet it
        // is written at info level.
        if ((verboseLogging && Log.isLoggingAllowed(Log.DEBUG))) {
            LOGGER.i("Inbound msg: " + method.method)
        }
        // A known method without a result object is neither handled nor answered
        var neededHandling: Boolean = true
        // Each branch is evaluated only through result?.success, so the handler runs only when
        // there is a result to receive its value. Example: "startCall" with a live client replies
        // success(client.startCall(chatRef)), and without a client it replies success(null).
        when (method.method) {
            "startSession" -> result?.success(handleStartSessionMethod(method))
            "endSession" -> result?.success(handleEndSessionMethod(method))
            "reconnect" -> result?.success(handleReconnectMethod(method))
            "setStatus" -> result?.success(handleSetStatusMethod(method))
            "requestChat" -> result?.success(handleRequestChatMethod(method))
            "requestChats" -> result?.success(handleRequestChatsMethod(method))
            "requestMessages" -> result?.success(handleRequestMessagesMethod(method))
            "createMessagesSearchController" -> result?.success(
                    handleCreateMessagesSearchControllerMethod(method)
            )
            "destroyMessagesSearchController" -> result?.success(
                    handleDestroyMessagesSearchControllerMethod(method)
            )
            "searchMessages" -> result?.success(handleSearchMessagesMethod(method))
            "requestSearchMessages" -> result?.success(handleRequestSearchMessagesMethod(method))
            "createMessagesSearchContext" -> result?.success(
                    handleCreateMessagesSearchContextMethod(method)
            )
            "destroyMessagesSearchContext" -> result?.success(
                    handleDestroyMessagesSearchContextMethod(method)
            )
            "requestSearchContextMessagesBehind" -> result?.success(
                    handleRequestSearchContextMessagesBehindMethod(method)
            )
            "requestSearchContextMessagesAhead" -> result?.success(
                    handleRequestSearchContextMessagesAheadMethod(method)
            )
            "createChat" -> result?.success(handleCreateChatMethod(method))
            "leaveChat" -> result?.success(handleLeaveChatMethod(method))
            "removeChat" -> result?.success(handleRemoveChatMethod(method))
            "setChatTitle" -> result?.success(handleSetChatTitleMethod(method))
            "setChatFavorite" -> result?.success(handleSetChatFavoriteMethod(method))
            "setChatNotificationsEnabled" -> result?.success(
                    handleSetChatNotificationsEnabled(method)
            )
            "addChatMembers" -> result?.success(handleAddChatMembersMethod(method))
            "removeChatMembers" -> result?.success(handleRemoveChatMembersMethod(method))
            "sendMessage" -> result?.success(handleSendMessageMethod(method))
            "sendAttachment" -> result?.success(handleSendAttachmentMethod(method))
            "receiveAttachment" -> result?.success(handleReceiveAttachmentMethod(method))
            "setMessageReaction" -> result?.success(handleSetMessageReactionMethod(method))
            "editMessage" -> result?.success(handleEditMessageMethod(method))
            "deleteMessage" -> result?.success(handleDeleteMessageMethod(method))
            "sendTypingEvent" -> result?.success(handleSendTypingEventMethod(method))
            "setActiveChat" -> result?.success(handleSetActiveChatMethod(method))
            "startCall" -> result?.success(handleStartCallMethod(method))
            "endCall" -> result?.success(handleEndCallMethod(method))
            "leaveCall" -> result?.success(handleLeaveCallMethod(method))
            "acceptCall" -> result?.success(handleAcceptCallMethod(method))
            "declineCall" -> result?.success(handleDeclineCallMethod(method))
            "setCallSessionId" -> result?.success(handleSetCallSessionIdMethod(method))
            else ->                 neededHandling = false
        }
        // Only the else branch clears the flag, so only unknown names fall through to
        // notImplemented. Known names have already replied, or were skipped because result was
        // null.
        if (neededHandling) {
            return
        }
        if (result != null) {
            result.notImplemented()
        }
    }

    /**
     * Reads all nine arguments before connecting, so a failed read aborts the call before any
     * client is created. The reply is always null, whether or not a client was produced.
     */
    private fun handleStartSessionMethod(method: MethodCall): Any? {
        val host: String = readStringArgument(method, "host")
        val port: Int = readIntArgument(method, "port")
        val sslDomain: String = readStringArgument(method, "sslDomain")
        val storageUrl: String = readStringArgument(method, "storageUrl")
        val recordingBaseUrl: String = readStringArgument(method, "recordingBaseUrl")
        val recordingPlayerUrl: String = readStringArgument(method, "recordingPlayerUrl")
        val login: String = readStringArgument(method, "login")
        val token: String = readStringArgument(method, "token")
        val signedOut: Boolean = readBoolArgument(method, "signedOut")
        // PresenceClientExtension owns creation, so this result may be null. That is also why the
        // other handlers fetch the client from JniPresenceClient.Instance instead of keeping one
        // here.
        val client: JniPresenceClient? = PresenceClientExtension.createAndConnect(
                host,
                port,
                sslDomain,
                storageUrl,
                recordingBaseUrl,
                recordingPlayerUrl,
                login,
                token,
                signedOut
        )
        // Pushes the new client's current state to listeners right away, instead of waiting for
        // its first change.
        if (client != null) {
            client.dispatchStateUpdate()
        }
        return null
    }

    /**
     * Ignores its arguments and tears the session down through the same extension that created it.
     */
    private fun handleEndSessionMethod(method: MethodCall): Any? {
        PresenceClientExtension.destroy()
        return null
    }

    /**
     * Like most handlers below, this does nothing and replies null when no session exists, so Dart
     * cannot tell "no client" from success.
     */
    private fun handleReconnectMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.reconnect()
        }
        return null
    }

    /**
     * The arguments are read inside the guarded call, so with no client they are never read and
     * cannot fail.
     */
    private fun handleSetStatusMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.setStatus(
                    readIntArgument(method, "code"), readStringArgument(method, "text")
            )
        }
        return null
    }

    /**
     * Returns the client's value for the chat id string, and null without a client.
     */
    private fun handleRequestChatMethod(method: MethodCall): Long? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        return if (client == null) null else client.requestChat(readStringArgument(method, "chatId"))
    }

    /**
     * Only a count is sent. The chats themselves are not part of this reply.
     */
    private fun handleRequestChatsMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.requestChats(readIntArgument(method, "count"))
        }
        return null
    }

    /**
     * Messages are requested by the numeric chat reference, not by the string id used in
     * requestChat.
     */
    private fun handleRequestMessagesMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.requestMessages(
                    readLongArgument(method, "chatRef"), readIntArgument(method, "count")
            )
        }
        return null
    }

    /**
     * Search works in stages: a controller per chat, searches on the controller, then contexts
     * around a found message. This creates the first stage for a chat reference.
     */
    private fun handleCreateMessagesSearchControllerMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.createMessagesSearchController(readLongArgument(method, "chatRef"))
        }
        return null
    }

    /**
     * Removal is keyed by the chat reference, although later stages refer to the controller by
     * "controllerRef".
     */
    private fun handleDestroyMessagesSearchControllerMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.destroyMessagesSearchController(readLongArgument(method, "chatRef"))
        }
        return null
    }

    /**
     * Sends the text and a count to the given controller. Results are not returned here, because
     * the reply is always null.
     */
    private fun handleSearchMessagesMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.searchMessages(
                    readLongArgument(method, "controllerRef"),
                    readStringArgument(method, "text"),
                    readIntArgument(method, "count")
            )
        }
        return null
    }

    /**
     * Asks the controller for a further count of results. It does not carry search text, unlike
     * searchMessages.
     */
    private fun handleRequestSearchMessagesMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.requestSearchMessages(
                    readLongArgument(method, "controllerRef"), readIntArgument(method, "count")
            )
        }
        return null
    }

    /**
     * Opens a context around one message within a controller, identified by both references.
     */
    private fun handleCreateMessagesSearchContextMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.createMessagesSearchContext(
                    readLongArgument(method, "controllerRef"), readLongArgument(method, "messageRef")
            )
        }
        return null
    }

    /**
     * Removal is keyed by "controllerRef", while the two paging calls below use "contextRef".
     */
    private fun handleDestroyMessagesSearchContextMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.destroyMessagesSearchContext(readLongArgument(method, "controllerRef"))
        }
        return null
    }

    /**
     * Pages messages on the "behind" side of a context. Its twin below pages ahead with the same
     * arguments.
     */
    private fun handleRequestSearchContextMessagesBehindMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.requestSearchContextMessagesBehind(
                    readLongArgument(method, "contextRef"), readIntArgument(method, "count")
            )
        }
        return null
    }

    /**
     * Mirrors the behind request, differing only in the client method called.
     */
    private fun handleRequestSearchContextMessagesAheadMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.requestSearchContextMessagesAhead(
                    readLongArgument(method, "contextRef"), readIntArgument(method, "count")
            )
        }
        return null
    }

    /**
     * One of the few handlers that returns the client's result to Dart. "refs" is read as a long
     * array, and both arguments are read only when a client exists.
     */
    private fun handleCreateChatMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        return if (client == null) null else client.createChat(
                readStringArgument(method, "title"), readLongArrayArgument(method, "refs")
        )
    }

    /**
     * Leaving and removing a chat both take only the chat reference and reply null.
     */
    private fun handleLeaveChatMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.leaveChat(readLongArgument(method, "chatRef"))
        }
        return null
    }

    /**
     * Forwards the chat reference alone, like leaveChat above.
     */
    private fun handleRemoveChatMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.removeChat(readLongArgument(method, "chatRef"))
        }
        return null
    }

    /**
     * The title and the two flags below each pair the chat reference with one value.
     */
    private fun handleSetChatTitleMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.setChatTitle(
                    readLongArgument(method, "chatRef"), readStringArgument(method, "title")
            )
        }
        return null
    }

    /**
     * "favorite" is read as a boolean.
     */
    private fun handleSetChatFavoriteMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.setChatFavorite(
                    readLongArgument(method, "chatRef"), readBoolArgument(method, "favorite")
            )
        }
        return null
    }

    /**
     * "enabled" is read as a boolean, like "favorite" above.
     */
    private fun handleSetChatNotificationsEnabled(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.setChatNotificationsEnabled(
                    readLongArgument(method, "chatRef"), readBoolArgument(method, "enabled")
            )
        }
        return null
    }

    /**
     * Unlike removeChatMembers, this also sends a title and returns the client's value to Dart.
     */
    private fun handleAddChatMembersMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        return if (client == null) null else client.addChatMembers(
                readLongArgument(method, "chatRef"),
                readStringArgument(method, "title"),
                readLongArrayArgument(method, "refs")
        )
    }

    /**
     * Takes the same "refs" long array as createChat, but replies null.
     */
    private fun handleRemoveChatMembersMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.removeChatMembers(
                    readLongArgument(method, "chatRef"), readLongArrayArgument(method, "refs")
            )
        }
        return null
    }

    /**
     * Returns the client's value for the sent message, and null without a client.
     * "quoteMessageRef" is always read as a long, so Dart has to supply it.
     */
    private fun handleSendMessageMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        return if (client == null) null else client.sendMessage(
                readLongArgument(method, "chatRef"),
                readStringArgument(method, "text"),
                readLongArgument(method, "quoteMessageRef")
        )
    }

    /**
     * Unlike the neighbouring handlers, all arguments are read before the client is looked up.
     * "type" is read through an overload that also takes 0.
     */
    private fun handleSendAttachmentMethod(method: MethodCall): Any? {
        val chatRef: Long = readLongArgument(method, "chatRef")
        val file: String = readStringArgument(method, "file")
        val name: String = readStringArgument(method, "name")
        val type: Int = readIntArgument(method, "type", 0)
        // An empty file path skips the client entirely, and Dart receives null.
        if (file.isNotEmpty()) {
            val client: JniPresenceClient? = JniPresenceClient.Instance.get()
            // With a non-empty path but no client the reply is 0, not null. Dart code sees null
            // for an empty path and 0 when there is no session.
            return if (client == null) 0 else client.sendAttachment(
                    chatRef,
                    file,
                    name,
                    type
            )
        }
        return null
    }

    /**
     * Arguments are read even when no client exists, and an empty file path makes the call do
     * nothing. The reply is null in every case.
     */
    private fun handleReceiveAttachmentMethod(method: MethodCall): Any? {
        val messageRef: Long = readLongArgument(method, "messageRef")
        val file: String = readStringArgument(method, "file")
        if (file.isNotEmpty()) {
            val client: JniPresenceClient? = JniPresenceClient.Instance.get()
            if (client != null) {
                client.receiveAttachment(messageRef, file)
            }
        }
        return null
    }

    /**
     * All three arguments are read before the client check, so a failed read gives an error reply
     * even without a session.
     */
    private fun handleSetMessageReactionMethod(method: MethodCall): Any? {
        val chatRef: Long = readLongArgument(method, "chatRef")
        val messageRef: Long = readLongArgument(method, "messageRef")
        val code: Int = readIntArgument(method, "code")
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.setMessageReaction(
                    chatRef,
                    messageRef,
                    code
            )
        }
        return null
    }

    /**
     * Same order as the reaction handler: chat, message and new text are read first, then sent
     * only if a client exists.
     */
    private fun handleEditMessageMethod(method: MethodCall): Any? {
        val chatRef: Long = readLongArgument(method, "chatRef")
        val messageRef: Long = readLongArgument(method, "messageRef")
        val text: String = readStringArgument(method, "text")
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.editMessage(
                    chatRef,
                    messageRef,
                    text
            )
        }
        return null
    }

    /**
     * Deletion needs both the chat and the message reference.
     */
    private fun handleDeleteMessageMethod(method: MethodCall): Any? {
        val chatRef: Long = readLongArgument(method, "chatRef")
        val messageRef: Long = readLongArgument(method, "messageRef")
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.deleteMessage(
                    chatRef, messageRef
            )
        }
        return null
    }

    /**
     * "timeout" is read as an int and passed through unchanged, with no range check here.
     */
    private fun handleSendTypingEventMethod(method: MethodCall): Any? {
        val chatRef: Long = readLongArgument(method, "chatRef")
        val timeout: Int = readIntArgument(method, "timeout")
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.sendTypingEvent(
                    chatRef, timeout
            )
        }
        return null
    }

    /**
     * Marks one chat as active on the client. The reply is always null.
     */
    private fun handleSetActiveChatMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.setActiveChat(readLongArgument(method, "chatRef"))
        }
        return null
    }

    /**
     * The only call handler that returns the client's value, and null without a client.
     */
    private fun handleStartCallMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        return if (client == null) null else client.startCall(readLongArgument(method, "chatRef"))
    }

    /**
     * Sends the chat reference with an int "reason". The leave, accept and decline handlers below
     * take only the chat reference.
     */
    private fun handleEndCallMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.endCall(
                    readLongArgument(method, "chatRef"), readIntArgument(method, "reason")
            )
        }
        return null
    }

    /**
     * Forwards the chat reference alone.
     */
    private fun handleLeaveCallMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.leaveCall(readLongArgument(method, "chatRef"))
        }
        return null
    }

    /**
     * Same shape as leaveCall, calling acceptCall.
     */
    private fun handleAcceptCallMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.acceptCall(readLongArgument(method, "chatRef"))
        }
        return null
    }

    /**
     * Same shape again, calling declineCall.
     */
    private fun handleDeclineCallMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.declineCall(readLongArgument(method, "chatRef"))
        }
        return null
    }

    /**
     * Attaches a string "id" to the call of a chat. It does nothing without a client.
     */
    private fun handleSetCallSessionIdMethod(method: MethodCall): Any? {
        val client: JniPresenceClient? = JniPresenceClient.Instance.get()
        if (client != null) {
            client.setCallSessionId(
                    readLongArgument(method, "chatRef"), readStringArgument(method, "id")
            )
        }
        return null
    }
}

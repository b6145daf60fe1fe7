/*
 * Connects the engine's chat to this controller. A session controller listener turns each incoming
 * message into an onMessageReceived call. doUpdateState allows sending only while chat is on, and
 * performAction sends through the current client. The listener is registered on the client holder
 * rather than on one client, so it stays in place from initialize to destroy.
 */
package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniSessionController
import com.telvovia.meetingclient.jni.model.MeetingAttributes

/**
 * The meeting chat: sending to everyone (recipient 0) or to one attendee, and every message
 * received, the client's own included.
 */
abstract class ChatSessionController : SessionController() {

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1

        const val ACTION_SEND_MESSAGE = 1
    }

    data class ActionParams(val text: String?, val recipientId: Long?)

    /**
     * recipientId and its subscription id and name are the other party of a private message: the
     * recipient of the client's own message, else its sender. A message to everyone from the
     * client has recipient 0.
     */
    abstract fun onMessageReceived(
        id: Long,
        privacyFlag: Boolean,
        recipientId: Long,
        recipientSubscriptionId: String,
        recipientName: String,
        text: String,
        time: Long
    )

    /**
     * A local running id that starts at 1 and grows by one per received message for the life of
     * this controller. destroy does not reset it.
     */
    private var nextMessageId = 1L

    private val jniSessionControllerListener = object : JniSessionController.ListenerImpl() {
        override fun onSessionChatMessage(senderAttendeeId: Long, recipientAttendeeId: Long, text: String?) {
            // A message that arrives while there is no current client is dropped.
            val jniClient = JniMeetingClient.Instance.get(-1) ?: return
            val clientAttendeeId = jniClient.jniSessionController.clientAttendee?.id ?: 0L
            // The other party is the recipient when the client sent the message, else the sender.
            // Client 7 sending to 12 gives 12; 12 sending to everyone gives 12; client 7 sending
            // to everyone gives 0.
            val otherId = if (senderAttendeeId == clientAttendeeId) recipientAttendeeId else senderAttendeeId
            val other = jniClient.jniAttendeeController.attendees.findAttendeeById(otherId)
            // The message is private whenever its recipient is not 0. Subscription id, name and
            // text fall back to empty strings, and the time is this device's clock at receipt.
            onMessageReceived(nextMessageId++,
                recipientAttendeeId != 0L,
                otherId,
                other?.let { AttendeesSessionController.Companion.AttendeeSerializer.getAttendeeSubscriptionId(it) } ?: "",
                other?.uiPrimaryIdentifier ?: "",
                text ?: "",
                System.currentTimeMillis())
        }
    }

    override fun initialize() {
        super.initialize()
        addJniListeners(attributes = true)
        JniMeetingClient.Instance.addSessionControllerListener(jniSessionControllerListener)
    }

    override fun destroy() {
        super.destroy()
        JniMeetingClient.Instance.removeSessionControllerListener(jniSessionControllerListener)
    }

    override fun doUpdateState(): Boolean {
        // A missing chat attribute counts as 0, so chat needs both the client's setting and a
        // nonzero attribute. With no client it is inactive.
        val active = withJniClient { jniClient ->
            jniClient.params.isChatEnabled &&
                    (jniClient.jniMeetingAttributes.attributes.getAttribute(MeetingAttributes.ChatAttribute::class.java)?.intValue ?: 0) != 0
        } ?: false
        return commitState(if (active) STATE_ACTIVE else STATE_INACTIVE, if (active) ACTION_SEND_MESSAGE else 0)
    }

    /**
     * Returns whether the message was sent.
     */
    fun performAction(action: Int?, params: ActionParams?): Any? {
        // Nothing is sent for any other action, when sending is not in the current action set, or
        // when the text is null or empty.
        if (action != ACTION_SEND_MESSAGE || action and _actions == 0 || params?.text.isNullOrEmpty()) {
            return null
        }
        // A null recipient sends to everyone (0). The result is whatever withJniClient yields for
        // the send call.
        return withJniClient { jniClient ->
            jniClient.jniSessionController.sendChatMessage(params?.recipientId ?: 0L, params?.text)
        }
    }
}

/*
 * Turns events from the native presence client into Android notifications for chat messages,
 * incoming calls and missed calls, and removes them when a chat is read, a call is answered or
 * ended, or the client is destroyed. initialize registers presenceClientListener. Its callbacks
 * resolve native refs through PresenceRefsResolver, build a PresenceNotificationData and launch
 * the matching show coroutine on the main dispatcher. For one-to-one chats they first queue a
 * picture download for the peer. The three internal lists hold records (chat id, time or call ref,
 * and a Job) that the cancel methods match and remove. Posted system notifications are told apart
 * by the tags PRESENCE_MESSAGE, PRESENCE_INCOMING_CALL and PRESENCE_MISSED_CALL.
 */
package com.veldevex.meetingclient.presence

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.veldevex.meetingclient.app.AppSettingsProvider
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.presence.notifications.PresenceIncomingCallNotification
import com.veldevex.meetingclient.presence.notifications.PresenceMessageNotification
import com.veldevex.meetingclient.presence.notifications.PresenceMissedCallNotification
import com.veldevex.meetingclient.presence.workers.PresenceNotificationDownloadPictureWorker
import com.veldevex.meetingclient.ui.activities.FlutterBaseActivity
import com.telvovia.commonlib.utils.FileUtils
import com.telvovia.meetingclient.jni.JniPresenceClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A singleton, so the record lists and processedCalls are shared by every caller for as long as
 * the process lives.
 */
object PresenceNotificationsController {

    private var initialized = false

    /**
     * The bulk cancel cancels each record's job and clears the list. The per-chat and per-time
     * cancels only drop the matching records.
     */
    internal val incomingMessages = mutableListOf<IncomingMessage>()
    /**
     * callRef is what onCallUpdated and onCallEnded match on to find the chat whose incoming-call
     * notification has to go.
     */
    internal val incomingCalls = mutableListOf<IncomingCall>()
    internal val missedCalls = mutableListOf<MissedCall>()

    /**
     * Call ids that already had an incoming-call notification started. onCallStarted adds the id
     * before launching, so a repeated start event for the same id is ignored. Nothing here removes
     * ids.
     */
    private val processedCalls = mutableSetOf<Long>()

    /**
     * Looked up again on every access. The nullable cast makes it null when the service is
     * unavailable, and every use goes through safe calls.
     */
    private val systemNotificationManager
        get() = (Application.getInstance().getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager?)

    /**
     * Until this runs, native events reach none of the callbacks below, so no notification is
     * raised from them.
     */
    fun initialize() {
        JniPresenceClient.Instance.addListener(presenceClientListener)
        initialized = true
    }

    /**
     * Only stops future events. Notifications already posted and records already in the lists are
     * left as they are.
     */
    fun destroy() {
        initialized = false
        JniPresenceClient.Instance.removeListener(presenceClientListener)
    }

    /**
     * Builds cacheDirectory/presence_cache/<subscriptionId>.jpg; for subscriptionId "42" that is
     * presence_cache/42.jpg. It returns null when there is no cache directory or the parent
     * directory cannot be created. It does not check whether the picture exists; waitPictureReady
     * does that.
     */
    fun getUserPictureFileName(subscriptionId: String): File? {
        var photoFile: File? = null
        val cacheDir = Application.getInstance().cacheDirectory

        if (cacheDir != null) {
            val presenceCacheDir = File(cacheDir, "presence_cache")
            val pictureFile = File(presenceCacheDir, "$subscriptionId.jpg")
            if (FileUtils.createDirectoryForFile(pictureFile)) {
                photoFile = pictureFile
            }
        }

        return photoFile
    }

    /**
     * Clears every message notification. Pending jobs are cancelled first, then the posted
     * notifications are found by tag, because their ids are per chat and not known here.
     */
    fun cancelMessageNotifications() {
        incomingMessages.forEach { it.job.cancel() }
        incomingMessages.clear()

        // NotificationManager.activeNotifications needs API 23. On older versions only the
        // in-memory records are cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Any exception ends the scan without being rethrown, so callers never see a failure
            // from here.
            try {
                systemNotificationManager?.activeNotifications?.let {
                    it.forEach { sn ->
                        if (sn.tag == "PRESENCE_MESSAGE") {
                            // Cancelling needs both the tag and the id, since that pair identifies
                            // a posted notification.
                            systemNotificationManager?.cancel(sn.tag, sn.id)
                        }
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Each chat has one message notification, whose id is generateId(chatId) under the message
     * tag. Because NotificationManagerCompat.cancel works on all API levels, no version check is
     * needed.
     */
    fun cancelMessageNotifications(chatId: String) {
        incomingMessages.removeAll(incomingMessages.filter { it.chatId == chatId })
        NotificationManagerCompat.from(Application.getInstance())
            .cancel(
                "PRESENCE_MESSAGE",
                PresenceMessageNotification.generateId(chatId)
            )
    }

    /**
     * Removes notifications for one chat up to a time in milliseconds. onChatUpdated uses this to
     * drop messages the user has already seen elsewhere.
     */
    fun cancelMessageNotifications(chatId: String, time: Long) {
        incomingMessages.removeAll(
            incomingMessages.filter { it.chatId == chatId && it.time <= time }
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                systemNotificationManager?.activeNotifications?.let {
                    it.forEach { sn ->
                        if (sn.tag == "PRESENCE_MESSAGE") {
                            // The chat id and time are read from extras on the posted
                            // notification. A missing chat id becomes "", which never matches a
                            // non-empty chatId. A missing time becomes 0, so a notification
                            // without a time is cancelled for any non-negative bound.
                            val noteChatId =
                                (sn.notification.extras
                                    .get("extra_presence_chat_id") as String?) ?: ""
                            val noteTime =
                                (sn.notification.extras
                                    .get("extra_presence_time") as Long?) ?: 0L
                            // Example: time = 100000 cancels a note stamped 99000 or 100000 for
                            // this chat, and keeps one stamped 100500.
                            if (noteChatId == chatId && noteTime <= time) {
                                systemNotificationManager?.cancel(sn.tag, sn.id)
                            }
                        }
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Also called when the native client is destroyed, so no ringing notification outlives it.
     */
    fun cancelIncomingCallNotifications() {
        incomingCalls.forEach { it.job.cancel() }
        incomingCalls.clear()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                systemNotificationManager?.activeNotifications?.let {
                    it.forEach { sn ->
                        if (sn.tag == "PRESENCE_INCOMING_CALL") {
                            systemNotificationManager?.cancel(sn.tag, sn.id)
                        }
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Used when a call is answered, ends or turns into a missed call, and before a missed-call
     * notification is shown for the same chat.
     */
    fun cancelIncomingCallNotifications(chatId: String) {
        incomingCalls.removeAll(incomingCalls.filter { it.chatId == chatId })
        NotificationManagerCompat.from(Application.getInstance())
            .cancel(
                "PRESENCE_INCOMING_CALL",
                PresenceIncomingCallNotification.generateId(chatId)
            )
    }

    /**
     * Same pattern as the message and incoming-call bulk cancels, applied to the missed-call tag.
     */
    fun cancelMissedCallNotifications() {
        missedCalls.forEach { it.job.cancel() }
        missedCalls.clear()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                systemNotificationManager?.activeNotifications?.let {
                    it.forEach { sn ->
                        if (sn.tag == "PRESENCE_MISSED_CALL") {
                            systemNotificationManager?.cancel(sn.tag, sn.id)
                        }
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * onCallStarted calls this so that a new incoming call replaces an older missed-call notice
     * for the chat.
     */
    fun cancelMissedCallNotifications(chatId: String) {
        missedCalls.removeAll(missedCalls.filter { it.chatId == chatId })
        NotificationManagerCompat.from(Application.getInstance())
            .cancel(
                "PRESENCE_MISSED_CALL",
                PresenceMissedCallNotification.generateId(chatId)
            )
    }

    /**
     * Same time-bounded matching on the chat id and time extras as the message version, applied to
     * missed-call notifications.
     */
    fun cancelMissedCallNotifications(chatId: String, time: Long) {
        missedCalls.removeAll(
            missedCalls.filter { it.chatId == chatId && it.time <= time }
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                systemNotificationManager?.activeNotifications?.let {
                    it.forEach { sn ->
                        if (sn.tag == "PRESENCE_MISSED_CALL") {
                            val noteChatId =
                                (sn.notification.extras
                                    .get("extra_presence_chat_id") as String?) ?: ""
                            val noteTime =
                                (sn.notification.extras
                                    .get("extra_presence_time") as Long?) ?: 0L
                            if (noteChatId == chatId && noteTime <= time) {
                                systemNotificationManager?.cancel(sn.tag, sn.id)
                            }
                        }
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Entry point for message notifications. onMessageReceived calls it after resolving the native
     * refs, with time already in milliseconds.
     */
    fun showMessageNotification(
        chatId: String,
        isGroupChat: Boolean,
        type: String,
        senderId: String,
        senderName: String,
        text: String,
        time: Long
    ) {
        // Checked again here even though onMessageReceived checks it too, so direct callers also
        // respect the foreground state and the user setting.
        if (!isAppInForeground() && AppSettingsProvider.presenceNotifications) {
            val data = PresenceNotificationData(
                chatId = chatId,
                chatIsGroup = isGroupChat,
                messageType = type,
                messageText = text,
                messageSenderId = senderId,
                messageSenderName = senderName,
                messageTime = time
            )
            // Group chats have no single sender picture, so a download is queued only for
            // one-to-one chats. For a guest sender the id is "".
            if (!data.chatIsGroup) {
                PresenceNotificationDownloadPictureWorker.enqueueWork(data.messageSenderId)
            }
            // A new scope is created for each notification and is not tied to any lifecycle. The
            // coroutine runs on the main thread.
            CoroutineScope(Dispatchers.Main).launch {
                showMessageNotificationCoroutine(data)
            }
        }
    }

    /**
     * Unlike messages, only the foreground state is checked here;
     * AppSettingsProvider.presenceNotifications is not consulted.
     */
    fun showMissedCallNotification(
        chatId: String,
        isGroupChat: Boolean,
        callerId: String,
        callerName: String,
        time: Long
    ) {
        if (!isAppInForeground()) {
            val data = PresenceNotificationData().apply(
                chatId,
                isGroupChat,
                callerId,
                callerName,
                time
            )
            if (!data.chatIsGroup) {
                PresenceNotificationDownloadPictureWorker.enqueueWork(data.callCallerId)
            }
            CoroutineScope(Dispatchers.Main).launch {
                showMissedCallNotificationCoroutine(data)
            }
            // This runs right away, while the launched coroutine runs later on the main
            // dispatcher. The ringing notice for the chat is therefore removed before the
            // missed-call notice is built.
            cancelIncomingCallNotifications(data.chatId)
        }
    }

    /**
     * Called from onCallEnded. It resolves the chat behind chatRef to a caller name and id, then
     * delegates. The time is the current clock, not a time taken from the call.
     */
    internal fun showMissedCallNotification(
        chatRef: Long,
        callRef: Long
    ) {
        // All chat fields below are read from PresenceRefsResolver only after resolve(chatRef)
        // returns 1.
        if (!isAppInForeground() && PresenceRefsResolver.resolve(chatRef) == 1) {
            var callerId = ""
            val callerName: String
            if (PresenceRefsResolver.chatGroup) {
                //  Group call
                var title: String? = PresenceRefsResolver.chatTitle
                // A blank title counts as missing, so the member list is used as the display name.
                // A title of "  " therefore falls back to chatMembers.
                if (title?.isBlank() == true) {
                    title = null
                }
                callerName = title ?: PresenceRefsResolver.chatMembers
            } else {
                //  Peer to peer call
                val peer = PresenceRefsResolver.chatPeerRef
                // The peer id and name are used only when resolving the peer ref returns 3.
                // Otherwise the caller stays anonymous, with an empty id and name.
                if (PresenceRefsResolver.resolve(peer) == 3) {
                    callerId = PresenceRefsResolver.userId.toString()
                    callerName = PresenceRefsResolver.userName
                } else {
                    callerName = ""
                }
            }
            showMissedCallNotification(
                PresenceRefsResolver.chatId,
                PresenceRefsResolver.chatGroup,
                callerId,
                callerName,
                System.currentTimeMillis()
            )
        }
    }

    /**
     * Polls for the downloaded picture and returns whether or not it appears. It checks up to 10
     * times with a 500 ms delay after each failed check, so the worst case is about 5 seconds. If
     * the file exists on the first check, it returns at once.
     */
    internal suspend fun waitPictureReady(subscriptionId: String) {
        var counter = 0L
        val msec = 500L
        val countLimit = 10L
        do {
            counter++
            val photoFile = getUserPictureFileName(subscriptionId)
            if (photoFile?.exists() == true) {
                //  Picture is ready for showing
                break
            }
            delay(msec)
        } while (counter < countLimit)
    }

    /**
     * Counts as foreground only when the app is foregrounded and its top activity is a
     * FlutterBaseActivity. Any other top activity lets notifications through.
     */
    private fun isAppInForeground(): Boolean {
        return Application.getInstance().activities.isAppInForeground &&
                (Application.getInstance().activities.topActivity is FlutterBaseActivity)
    }

    /**
     * time is in milliseconds, the same unit as the bound passed to
     * cancelMessageNotifications(chatId, time).
     */
    internal class IncomingMessage(val chatId: String, val time: Long, val job: Job)

    /**
     * callRef links the record to native call events. chatId is used to cancel the notification
     * itself.
     */
    internal class IncomingCall(val chatId: String, val callRef: Long, val job: Job)

    /**
     * time lets cancelMissedCallNotifications(chatId, time) drop only the older entries.
     */
    internal class MissedCall(val chatId: String, val time: Long, val job: Job)

    /**
     * It is created when the object is initialized, so it already exists when initialize registers
     * it and destroy removes the same instance.
     */
    private val presenceClientListener =
        object : JniPresenceClient.InstanceListenerImpl() {
            /**
             * Ringing notifications make no sense without the client, so all of them are removed.
             */
            override fun onJniPresenceClientDestroyed() {
                //  Remove all incoming calls notifications (if any)
                cancelIncomingCallNotifications()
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
                // mrsTime is scaled by 1000 in the same way as the message time in
                // onMessageReceived, so both bounds are in the same unit. Example: mrsTime 100
                // clears this chat's notes stamped up to 100000.
                if (id?.isNotEmpty() == true) {
                    cancelMessageNotifications(id, mrsTime * 1000L)
                }
            }

            override fun onMessageReceived(
                chatRef: Long,
                messageRef: Long,
                original: Boolean,
                outbound: Boolean,
                unread: Boolean
            ) {
                // Only new, unread messages that did not come from this user are considered, and
                // only while the app is in the background and notifications are enabled.
                if (!outbound && original && unread &&
                    !isAppInForeground() && AppSettingsProvider.presenceNotifications
                ) {
                    // Both refs must resolve before any chat or message field is read. The chat
                    // must have notifications on, and the message type and meta type must be among
                    // the accepted codes.
                    if (PresenceRefsResolver.resolve(chatRef) == 1 &&
                        PresenceRefsResolver.resolve(messageRef) == 2 &&
                        PresenceRefsResolver.chatNotificationsEnabled &&
                        PresenceRefsResolver.messageType == 3 &&
                        (
                                PresenceRefsResolver.messageMetaType == 0 ||
                                        PresenceRefsResolver.messageMetaType == 2 ||
                                        PresenceRefsResolver.messageMetaType == 3
                                )
                    ) {
                        var senderId = ""
                        val senderName: String

                        // Maps the attachment code to the type string for
                        // PresenceNotificationData. Any unlisted code gives "".
                        val messageAttachmentType =
                            when (PresenceRefsResolver.messageAttachmentType) {
                                3 -> {
                                    "audio"
                                }
                                1 -> {
                                    "file"
                                }
                                2 -> {
                                    "picture"
                                }
                                0 -> {
                                    "text"
                                }
                                else -> {
                                    ""
                                }
                            }

                        // Group chats show the chat title, or the member list when the title is
                        // blank. Guest senders show the guest name. Regular peers show the
                        // resolved user name and id.
                        if (PresenceRefsResolver.chatGroup) {
                            //  Group chat
                            var title: String? = PresenceRefsResolver.chatTitle
                            if (title?.isBlank() == true) {
                                title = null
                            }
                            senderName = title ?: PresenceRefsResolver.chatMembers
                        } else if (PresenceRefsResolver.messageGuest) {
                            //  Peer to peer guest chat sender is messageGuestName
                            senderName = PresenceRefsResolver.messageGuestName
                        } else {
                            //  Peer to peer regular chat senderId is userId
                            val peer = PresenceRefsResolver.chatPeerRef
                            if (PresenceRefsResolver.resolve(peer) == 3) {
                                senderId = PresenceRefsResolver.userId.toString()
                                senderName = PresenceRefsResolver.userName
                            } else {
                                senderName = ""
                            }
                        }

                        // The time is the later of the sent and edit times, scaled by 1000. For
                        // example, sent 100 and edit 130 give 130000; an edit time of 0 leaves the
                        // sent time.
                        showMessageNotification(
                            PresenceRefsResolver.chatId,
                            PresenceRefsResolver.chatGroup,
                            messageAttachmentType,
                            senderId,
                            senderName,
                            PresenceRefsResolver.messageText,
                            1000L * Math.max(
                                PresenceRefsResolver.messageSentTime,
                                PresenceRefsResolver.messageEditTime
                            )
                        )
                    }
                }
            }

            /**
             * Has no foreground check; only the incoming flag and processedCalls gate the
             * notification.
             */
            override fun onCallStarted(chatRef: Long, callRef: Long) {
                var nd = PresenceNotificationData()
                if (PresenceRefsResolver.resolve(chatRef) == 1 &&
                    PresenceRefsResolver.resolve(callRef) == 4
                ) {
                    val callId = PresenceRefsResolver.callId
                    nd = nd.apply(
                        PresenceRefsResolver.chatId,
                        PresenceRefsResolver.chatGroup
                    )

                    // Group calls show the member list as the caller, even when the chat has a
                    // title.
                    if (nd.chatIsGroup) {
                        //  Group call
                        nd = nd.apply(
                            callCallerId = "",
                            callCallerName = PresenceRefsResolver.chatMembers
                        )
                    } else {
                        val peer = PresenceRefsResolver.chatPeerRef
                        if (PresenceRefsResolver.resolve(peer) == 3) {
                            //  Peer to peer call
                            nd = nd.apply(
                                callCallerId = PresenceRefsResolver.userId.toString(),
                                callCallerName = PresenceRefsResolver.userName
                            )
                        } else {
                            nd = nd.apply(callCallerId = "", callCallerName = "")
                        }
                    }

                    // The id is recorded before launching, so a second start event for the same
                    // call id never posts a second ringing notification.
                    if (PresenceRefsResolver.callIncoming && !processedCalls.contains(callId)) {
                        processedCalls.add(callId)
                        if (!nd.chatIsGroup) {
                            PresenceNotificationDownloadPictureWorker
                                .enqueueWork(nd.callCallerId)
                        }
                        // The callRef and chatRef are passed along so that the record created
                        // later can be matched by onCallUpdated and onCallEnded.
                        CoroutineScope(Dispatchers.Main).launch {
                            onCallStartedCoroutine(nd, callRef, chatRef)
                        }
                        cancelMissedCallNotifications(nd.chatId)
                    }
                }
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
                // Once the call is outbound, joined or no longer incoming, it no longer needs a
                // ringing notification. For example, answering sets joined and removes the
                // notification.
                if (outbound || joined || !incoming) {
                    cancelIncomingCallNotificationsByCallRef(ref)
                }
            }

            override fun onCallEnded(chatRef: Long, callRef: Long) {
                // A record still present means the call ended while it was ringing, without being
                // answered or cleared by onCallUpdated, so it counts as missed. The incoming
                // notice is removed first, then the missed one is shown.
                if (incomingCalls.any { it.callRef == callRef }) {
                    //  Missed call (Incoming call is not removed yet)
                    cancelIncomingCallNotificationsByCallRef(callRef)
                    showMissedCallNotification(chatRef, callRef)
                } else {
                    cancelIncomingCallNotificationsByCallRef(callRef)
                }
            }

            /**
             * Several records may share a call ref, so each matching chat is cancelled.
             */
            private fun cancelIncomingCallNotificationsByCallRef(callRef: Long) {
                // filter returns a separate list. This lets cancelIncomingCallNotifications remove
                // entries from incomingCalls while the loop runs.
                val calls = incomingCalls.filter { it.callRef == callRef }
                calls.forEach {
                    cancelIncomingCallNotifications(it.chatId)
                }
            }
        }
}

/*
 * Keeps the softphone's system notifications for incoming calls, chat messages, missed calls and
 * voicemails in step with the native client's state. A listener registered by initialize receives
 * JniSoftPhoneClient callbacks. It starts incoming-call notifications and cancels notifications
 * once a chat is read, a history entry is reviewed or a call stops qualifying. Each show path
 * enqueues a picture download and launches a Main-dispatcher coroutine that polls for the cached
 * picture for up to about five seconds before posting. Its Job is stored in a per-kind list so the
 * cancel methods can stop it. The lists and the processed-call set are plain mutable collections
 * with no locking.
 */
package com.veldevex.meetingclient.softphone

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.veldevex.meetingclient.app.AppSettingsProvider
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.contacts.ContactsProvider
import com.veldevex.meetingclient.softphone.notifications.SoftPhoneIncomingCallNotification
import com.veldevex.meetingclient.softphone.notifications.SoftPhoneMessageNotification
import com.veldevex.meetingclient.softphone.notifications.SoftPhoneMissedCallNotification
import com.veldevex.meetingclient.softphone.notifications.SoftPhoneVoicemailNotification
import com.veldevex.meetingclient.softphone.workers.SoftPhoneNotificationDownloadPictureWorker
import com.veldevex.meetingclient.ui.activities.FlutterBaseActivity
import com.telvovia.commonlib.utils.FileUtils
import com.telvovia.commonlib.utils.PhoneNumberUtils
import com.telvovia.meetingclient.jni.JniSoftPhoneClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object SoftPhoneNotificationsController {

    /**
     * Each tracked entry keeps the Job of the coroutine that shows it, tracked from its launch, so
     * the cancel methods can cancel that Job along with the notification, even while it still
     * waits for the picture.
     */
    private class IncomingMessage(val phoneNumber: String, val time: Long, val job: Job)
    private class IncomingCall(val callId: Long, val job: Job)
    /**
     * The time fields are compared with <= by the time-based cancel methods, which receive
     * callback times already scaled by 1000.
     */
    private class MissedCall(val phoneNumber: String, val time: Long, val job: Job)
    private class Voicemail(val phoneNumber: String, val time: Long, val job: Job)

    private var initialized: Boolean = false

    /**
     * incomingMessages is keyed by the base-rule uniform number, while missedCalls and voicemails
     * keep the phone number exactly as passed to their show methods, so cancelling by number must
     * use the same form.
     */
    private var incomingMessages: MutableList<IncomingMessage> = mutableListOf()
    private var incomingCalls: MutableList<IncomingCall> = mutableListOf()
    private var missedCalls: MutableList<MissedCall> = mutableListOf()
    private var voicemails: MutableList<Voicemail> = mutableListOf()

    /**
     * Only onCallUpdated touches this set, and it only adds to it, so a call id is notified at
     * most once for the life of this object.
     */
    private var processedCalls: MutableSet<Long> = mutableSetOf()

    /**
     * Registered and unregistered only through initialize and destroy; before initialize no
     * callback reaches this object.
     */
    private val softPhoneClientListener = object : JniSoftPhoneClient.InstanceListenerImpl() {
        // When the native client goes away, every incoming-call entry and every posted
        // incoming-call notification is dropped, because no further call updates will arrive to
        // cancel them.
        override fun onJniSoftPhoneClientDestroyed() {
            cancelIncomingCallNotifications()
        }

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
            // A chat is cleared only when it reports zero unread messages; accessTime is scaled by
            // 1000 and everything at or before it is cancelled. For example, accessTime 50 gives
            // 50000, so a message stored at 49000 is cancelled and one at 51000 stays.
            if (id != null && unreadMessagesCount == 0) {
                cancelMessageNotifications(
                    id, accessTime * 1000
                )
            }
        }

        override fun onHistoryCallUpdated(
            ref: Long,
            state: Int,
            time: Long,
            duration: Int,
            outbound: Boolean,
            reviewed: Boolean,
            phoneNumber: String?,
            name: String?
        ) {
            // A reviewed history entry cancels every missed call at or before its scaled time,
            // whatever the phone number, since the time overload takes no number.
            if (reviewed) {
                cancelMissedCallNotifications(time * 1000)
            }
        }

        override fun onHistoryVoicemailUpdated(
            ref: Long,
            time: Long,
            duration: Int,
            reviewed: Boolean,
            phoneNumber: String?,
            name: String?,
            url: String?,
            transcriptUrl: String?
        ) {
            // Same rule as for missed calls: reviewing one voicemail clears all voicemail
            // notifications up to its time multiplied by 1000.
            if (reviewed) {
                cancelVoicemailNotifications(time * 1000)
            }
        }

        override fun onCallUpdated(
            ref: Long,
            id: Long,
            outbound: Boolean,
            state: Int,
            phoneNumber: String?,
            name: String?,
            voipSbc: String?,
            voipPhoneNumber: String?,
            destType: Int,
            destValue: String?,
            finishReason: String?
        ) {
            // A call qualifies only when it is not outbound and its state is 3. The inbound-calls
            // setting must also be on and destType must not be 4.
            val incomingActiveCall = !outbound && (state == 3)
            val showInboundCalls = AppSettingsProvider.softPhoneInboundCalls
            val shouldBeShown = incomingActiveCall && showInboundCalls && (destType != 4)
            // Example: the first qualifying update for id 7 notifies and records 7. A second
            // qualifying update takes neither branch, so the notification stays. An update with
            // another state reaches the cancel branch.
            val shouldBeNotified = shouldBeShown && !processedCalls.contains(id)
            if (shouldBeNotified) {
                // The rule-5 form is the key for the picture download and the cached file name; a
                // null result becomes an empty key.
                val phoneNumberUniform = PhoneNumberUtils.uniform(phoneNumber, 5) ?: ""
                // A matched contact name wins over the name from the native client; contact lookup
                // uses the base-number rule, not the rule-5 form used for the picture.
                val data = SoftPhoneNotificationData().apply(incomingCallId = id, incomingCallPhoneNumber = phoneNumber, incomingCallName = ContactsProvider.matchContactByPhoneNumber(PhoneNumberUtils.uniform(phoneNumber, PhoneNumberUtils.UNIFORM_RULE_BASE_NUMBER))?.name ?: name)
                // The id is marked before the asynchronous show, so updates that arrive while the
                // picture wait is running don't queue a second notification.
                processedCalls.add(id)
                SoftPhoneNotificationDownloadPictureWorker.enqueueWork(phoneNumberUniform)
                // The outer Job is the parent of the inner launch, so cancelling the stored Job
                // also stops the picture wait and the show.
                val job = CoroutineScope(Dispatchers.Main).launch {
                    launch {
                        waitPictureReady(phoneNumberUniform)
                        val largeIconUrl = getUserPictureFileName(phoneNumberUniform)
                        SoftPhoneIncomingCallNotification.show(data, largeIconUrl)
                    }
                }
                // The entry stays in the list after the notification is shown; only the cancel
                // methods remove it.
                incomingCalls.add(IncomingCall(id, job))
            } else if (!shouldBeShown) {
                // Any update that does not qualify cancels this call's notification. That includes
                // later state changes of an already notified call and the case where inbound calls
                // are turned off. A further update of a call still ringing keeps it.
                cancelIncomingCallNotifications(id)
            }
        }

        // A null refs list means no chats are known, so all message notifications are cancelled.
        override fun onChatsUpdated(ref: Long, refs: LongArray?, moreAvailable: Boolean, fetching: Boolean) {
            if (refs != null) {
                // Collect the chats of pending notifications that are missing from the updated list
                val processedPhoneNumbers = mutableSetOf<String>()
                for (m in incomingMessages) {
                    var found = false
                    for (chatRef in refs) {
                        // chatId is read from the resolver after resolve(chatRef). The two operands must
                        // stay in this order.
                        if ((SoftPhoneRefsResolver.resolve(chatRef) == 2) && (SoftPhoneRefsResolver.chatId == m.phoneNumber)) {
                            found = true
                            break
                        }
                    }
                    if (!found) {
                        processedPhoneNumbers.add(m.phoneNumber)
                    }
                }

                if (processedPhoneNumbers.isNotEmpty()) {
                    for (phoneNumber in processedPhoneNumbers) {
                        // The phone-number overload cancels the chat's notification by its
                        // generated id, regardless of message time.
                        cancelMessageNotifications(phoneNumber)
                    }
                }
            } else {
                cancelMessageNotifications()
            }
        }
    }

    /**
     * Used only by the bulk and time-based cancel methods, which read active notifications through
     * it.
     */
    private fun getNotificationManager(): NotificationManager? {
        return (Application.instance.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)
    }

    fun initialize() {
        JniSoftPhoneClient.Instance.addListener(softPhoneClientListener)
        initialized = true
    }

    /**
     * Removing the listener does not cancel shown notifications or pending Jobs; callers wanting
     * that must call the cancel methods too.
     */
    fun destroy() {
        initialized = false
        JniSoftPhoneClient.Instance.removeListener(softPhoneClientListener)
    }

    /**
     * Returns the cache path for the rule-5 uniform number, such as a key "123" giving
     * <cache>/softphone_cache/123.jpg. The file need not exist yet. The result is null when there
     * is no cache directory, the key is empty or null, or the directory cannot be created.
     */
    fun getUserPictureFileName(phoneNumber: String): File? {
        var fileName: File? = null
        val cacheDirectory = Application.instance.cacheDirectory
        if (cacheDirectory != null) {
            val phoneNumberUniform = PhoneNumberUtils.uniform(phoneNumber, 5) ?: ""
            if (phoneNumberUniform.isNotEmpty()) {
                val file = File(File(cacheDirectory, "softphone_cache"), "${phoneNumberUniform}.jpg")
                if (FileUtils.createDirectoryForFile(file)) {
                    fileName = file
                }
            }
        }
        return fileName
    }

    /**
     * Jobs are cancelled first so a show still waiting for its picture cannot post after the
     * sweep. Below API 23 activeNotifications is unavailable, so only the list and Jobs are
     * cleared there. Any exception from the notification manager is ignored.
     */
    fun cancelMessageNotifications() {
        for (m in incomingMessages) {
            m.job.cancel()
        }
        incomingMessages.clear()

        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
            try {
                val mgr = getNotificationManager()
                if (mgr != null) {
                    val statusBarNotifications = mgr.activeNotifications
                    if (statusBarNotifications != null) {
                        for (sbn in statusBarNotifications) {
                            if (sbn.tag == "SOFTPHONE_MESSAGE") {
                                mgr.cancel(sbn.tag, sbn.id)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Needs no activeNotifications, so it works on every API level; the notification id comes from
     * the same generator that the message notification uses for this number.
     */
    fun cancelMessageNotifications(phoneNumber: String) {
        incomingMessages.removeAll { it.phoneNumber == phoneNumber }

        NotificationManagerCompat.from(Application.instance)
            .cancel("SOFTPHONE_MESSAGE", SoftPhoneMessageNotification.generateId(phoneNumber))
    }

    /**
     * Matches both the tracked list and the posted notifications' extras by number and by time at
     * or before the limit. A posted notification lacking the phone extra never matches. One
     * lacking the time extra counts as time 0 and so is cancelled whenever the number matches.
     */
    fun cancelMessageNotifications(phoneNumber: String, time: Long) {
        incomingMessages.removeAll { (it.phoneNumber == phoneNumber) && (it.time <= time) }

        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
            try {
                val mgr = getNotificationManager()
                if (mgr != null) {
                    val statusBarNotifications = mgr.activeNotifications
                    if (statusBarNotifications != null) {
                        for (sbn in statusBarNotifications) {
                            if (sbn.tag == "SOFTPHONE_MESSAGE") {
                                val phone = sbn.notification.extras.get("extra_softphone_phone_number") as String? ?: ""
                                val t = sbn.notification.extras.get("extra_softphone_time") as Long? ?: 0L
                                if ((phone == phoneNumber) && (t <= time)) {
                                    mgr.cancel(sbn.tag, sbn.id)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Covers every incoming call at once, by tag; the per-id overload below handles a single call.
     */
    fun cancelIncomingCallNotifications() {
        for (m in incomingCalls) {
            m.job.cancel()
        }
        incomingCalls.clear()

        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
            try {
                val mgr = getNotificationManager()
                if (mgr != null) {
                    val statusBarNotifications = mgr.activeNotifications
                    if (statusBarNotifications != null) {
                        for (sbn in statusBarNotifications) {
                            if (sbn.tag == "SOFTPHONE_INCOMING_CALL") {
                                mgr.cancel(sbn.tag, sbn.id)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Jobs for this id are cancelled before the entries are dropped, because once removed they
     * could no longer be reached. The posted notification is then cancelled by its generated id.
     */
    fun cancelIncomingCallNotifications(callId: Long) {
        incomingCalls.filter { it.callId == callId }.forEach { it.job.cancel() }
        incomingCalls.removeAll { it.callId == callId }
        NotificationManagerCompat.from(Application.instance)
            .cancel("SOFTPHONE_INCOMING_CALL", SoftPhoneIncomingCallNotification.generateId(callId))
    }

    /**
     * Same sweep as for messages, using the missed-call tag.
     */
    fun cancelMissedCallNotifications() {
        for (m in missedCalls) {
            m.job.cancel()
        }
        missedCalls.clear()

        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
            try {
                val mgr = getNotificationManager()
                if (mgr != null) {
                    val statusBarNotifications = mgr.activeNotifications
                    if (statusBarNotifications != null) {
                        for (sbn in statusBarNotifications) {
                            if (sbn.tag == "SOFTPHONE_MISSED_CALL") {
                                mgr.cancel(sbn.tag, sbn.id)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    fun cancelMissedCallNotifications(phoneNumber: String) {
        missedCalls.removeAll { it.phoneNumber == phoneNumber }
        NotificationManagerCompat.from(Application.instance)
            .cancel("SOFTPHONE_MISSED_CALL", SoftPhoneMissedCallNotification.generateId(phoneNumber))
    }

    /**
     * No phone number is involved, so every missed call at or before the limit goes. A posted
     * notification without a time extra is treated as time 0 and is always cancelled.
     */
    fun cancelMissedCallNotifications(time: Long) {
        missedCalls.removeAll { it.time <= time }

        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
            try {
                val mgr = getNotificationManager()
                if (mgr != null) {
                    val statusBarNotifications = mgr.activeNotifications
                    if (statusBarNotifications != null) {
                        for (sbn in statusBarNotifications) {
                            if (sbn.tag == "SOFTPHONE_MISSED_CALL") {
                                val t = sbn.notification.extras.get("extra_softphone_time") as Long? ?: 0L
                                if (t <= time) {
                                    mgr.cancel(sbn.tag, sbn.id)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Same sweep as for messages, using the voicemail tag.
     */
    fun cancelVoicemailNotifications() {
        for (m in voicemails) {
            m.job.cancel()
        }
        voicemails.clear()

        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
            try {
                val mgr = getNotificationManager()
                if (mgr != null) {
                    val statusBarNotifications = mgr.activeNotifications
                    if (statusBarNotifications != null) {
                        for (sbn in statusBarNotifications) {
                            if (sbn.tag == "SOFTPHONE_VOICEMAIL") {
                                mgr.cancel(sbn.tag, sbn.id)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    fun cancelVoicemailNotifications(phoneNumber: String) {
        voicemails.removeAll { it.phoneNumber == phoneNumber }
        NotificationManagerCompat.from(Application.instance)
            .cancel("SOFTPHONE_VOICEMAIL", SoftPhoneVoicemailNotification.generateId(phoneNumber))
    }

    /**
     * Mirrors the missed-call time overload for voicemails, including the time-0 default for a
     * missing extra.
     */
    fun cancelVoicemailNotifications(time: Long) {
        voicemails.removeAll { it.time <= time }

        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
            try {
                val mgr = getNotificationManager()
                if (mgr != null) {
                    val statusBarNotifications = mgr.activeNotifications
                    if (statusBarNotifications != null) {
                        for (sbn in statusBarNotifications) {
                            if (sbn.tag == "SOFTPHONE_VOICEMAIL") {
                                val t = sbn.notification.extras.get("extra_softphone_time") as Long? ?: 0L
                                if (t <= time) {
                                    mgr.cancel(sbn.tag, sbn.id)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Nothing is shown while the app is in the foreground. The base-rule uniform number is the
     * list key, the picture key and the contact lookup input. time is stored as given and later
     * compared with accessTime multiplied by 1000.
     */
    fun showMessageNotification(chatId: String, senderPhoneNumber: String, senderContactName: String, text: String, time: Long) {
        if (!isAppInForeground()) {
            val uniformPhoneNumber = PhoneNumberUtils.uniform(senderPhoneNumber, PhoneNumberUtils.UNIFORM_RULE_BASE_NUMBER)
            val phoneNumber = PhoneNumberUtils.format(uniformPhoneNumber)
            val data = SoftPhoneNotificationData().apply(chatId = chatId, text = text, formattedPhoneNumber = phoneNumber, senderName = ContactsProvider.matchContactByPhoneNumber(uniformPhoneNumber)?.name ?: senderContactName, messageTime = time)
            SoftPhoneNotificationDownloadPictureWorker.enqueueWork(uniformPhoneNumber)
            val job = CoroutineScope(Dispatchers.Main).launch {
                launch {
                    waitPictureReady(uniformPhoneNumber)
                    val largeIconUrl = getUserPictureFileName(uniformPhoneNumber)
                    SoftPhoneMessageNotification.show(data, largeIconUrl)
                }
            }
            incomingMessages.add(IncomingMessage(uniformPhoneNumber, time, job))
        }
    }

    fun showMissedCallNotification(phoneNumber: String, name: String, time: Long) {
        // Missed calls are suppressed both in the foreground and when inbound calls are turned off
        // in settings.
        if (!isAppInForeground() && AppSettingsProvider.softPhoneInboundCalls) {
            val phoneNumberUniform = PhoneNumberUtils.uniform(phoneNumber, 5) ?: ""
            val data = SoftPhoneNotificationData().apply(missedCallPhoneNumber = phoneNumber, missedCallName = ContactsProvider.matchContactByPhoneNumber(PhoneNumberUtils.uniform(phoneNumber, PhoneNumberUtils.UNIFORM_RULE_BASE_NUMBER))?.name ?: name, missedCallTime = time)

            SoftPhoneNotificationDownloadPictureWorker.enqueueWork(phoneNumberUniform)
            val job = CoroutineScope(Dispatchers.Main).launch {
                launch {
                    waitPictureReady(phoneNumberUniform)
                    val largeIconUrl = getUserPictureFileName(phoneNumberUniform)
                    SoftPhoneMissedCallNotification.show(data, largeIconUrl)
                }
            }
            missedCalls.add(MissedCall(phoneNumber, time, job))
        }
    }

    fun showVoicemailNotification(phoneNumber: String, name: String, time: Long) {
        // Same gating as missed calls: background only and inbound calls enabled.
        if (!isAppInForeground() && AppSettingsProvider.softPhoneInboundCalls) {
            val phoneNumberUniform = PhoneNumberUtils.uniform(phoneNumber, 5) ?: ""
            val data = SoftPhoneNotificationData().apply(voicemailPhoneNumber = phoneNumber, voicemailName = ContactsProvider.matchContactByPhoneNumber(PhoneNumberUtils.uniform(phoneNumber, PhoneNumberUtils.UNIFORM_RULE_BASE_NUMBER))?.name ?: name, voicemailTime = time)

            SoftPhoneNotificationDownloadPictureWorker.enqueueWork(phoneNumberUniform)
            val job = CoroutineScope(Dispatchers.Main).launch {
                launch {
                    waitPictureReady(phoneNumberUniform)
                    val largeIconUrl = getUserPictureFileName(phoneNumberUniform)
                    SoftPhoneVoicemailNotification.show(data, largeIconUrl)
                }
            }
            voicemails.add(Voicemail(phoneNumber, time, job))
        }
    }

    /**
     * Checks up to 10 times, 500 ms apart, returning as soon as the file exists. Otherwise it
     * returns after about 5000 ms and the caller shows the notification with the path anyway.
     * delay is where a cancelled Job stops.
     */
    private suspend fun waitPictureReady(phoneNumber: String) {
        var i = 0L
        val count = 10L
        val time = 500L
        do {
            i++
            val fileName = getUserPictureFileName(phoneNumber)
            if (fileName != null) {
                if (fileName.exists()) {
                    return
                }
            }
            delay(time)
        } while( i < count)
    }

    /**
     * The app counts as foreground only when the tracker says so and the top activity is a
     * FlutterBaseActivity. With any other top activity, notifications are still shown.
     */
    private fun isAppInForeground(): Boolean {
        return Application.instance.activities.isAppInForeground && (Application.instance.activities.topActivity as? FlutterBaseActivity) != null
    }
}

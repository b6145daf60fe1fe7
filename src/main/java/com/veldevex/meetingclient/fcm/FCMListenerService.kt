/*
 * Receives Firebase push messages and token refreshes for the app and turns push payloads into
 * local notifications. Each message first starts a 30-second WiFi lock and a wake-up of the
 * presence and softphone extensions, both in fire-and-forget coroutines. Marketing Cloud pushes
 * then go to the SFMC SDK. Every other message is routed by its "category" data field to a handler
 * that parses the JSON "push_payload". Each handler then shows or cancels notifications through
 * the presence or softphone notifications controllers. Missing payload keys read as empty strings,
 * 0 or false through the read*JsonParam helpers, and payload "time" values are multiplied by 1000
 * before use.
 */
package com.veldevex.meetingclient.fcm

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import androidx.core.app.NotificationManagerCompat
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.config.BuildConfiguration
import com.veldevex.meetingclient.notifications.PushMessageNotification
import com.veldevex.meetingclient.presence.PresenceClientExtension
import com.veldevex.meetingclient.presence.PresenceNotificationsController
import com.veldevex.meetingclient.softphone.SoftPhoneClientExtension
import com.veldevex.meetingclient.softphone.SoftPhoneNotificationsController
import com.veldevex.meetingclient.ui.activities.LaunchActivity
import com.telvovia.commonlib.utils.Log
import com.telvovia.commonlib.utils.Uuid
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.salesforce.marketingcloud.messages.push.PushMessageManager
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class FCMListenerService : FirebaseMessagingService() {

    companion object {
        /**
         * Public type names for team chat messages; the "type" field of an incoming team chat
         * payload is forwarded as read and is not checked against these values.
         */
        const val TEAM_CHAT_MESSAGE_TYPE_AUDIO = "audio"
        const val TEAM_CHAT_MESSAGE_TYPE_FILE = "file"
        const val TEAM_CHAT_MESSAGE_TYPE_PICTURE = "picture"
        const val TEAM_CHAT_MESSAGE_TYPE_TEXT = "text"
        private val LOGGER = Log.Logger(FCMListenerService::class.java)
        /**
         * Milliseconds the WiFi lock is held after a push arrives, so 30000 means 30 seconds.
         */
        private const val WIFI_LOCK_TIMEOUT = 30000L
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The update runs in a new Main-dispatcher scope that is not tied to the service, so
        // onNewToken returns before the token is stored.
        CoroutineScope(Dispatchers.Main).launch { FCMToken.updateToken(token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        LOGGER.d("Push message received from: ${message.from}, data: ${message.data}")
        // Both wake-ups only launch coroutines and return at once, so they run alongside the
        // dispatch below rather than finishing before it.
        wakeUpWiFi()
        wakeUpWorkers()
        // Marketing Cloud pushes are handled only by the SFMC SDK and never reach processMessage.
        if (PushMessageManager.isMarketingCloudPush(message)) {
            SFMCSdk.requestSdk { sdk ->
                sdk.mp { it.pushMessageManager.handleMessage(message) }
            }
        } else {
            processMessage(message)
        }
    }

    // Holds a WiFi lock for a limited time so the network stays up while the push is handled
    private fun wakeUpWiFi() {
        // Each message gets its own lock in its own scope, so overlapping pushes hold separate
        // locks. Each lock is released 30 seconds after it was taken, even after the service call
        // has returned.
        CoroutineScope(Dispatchers.Main).launch {
            val wifiLock = acquireWiFiLock()
            if (wifiLock != null) {
                delay(WIFI_LOCK_TIMEOUT)
                releaseWiFiLock(wifiLock)
            }
        }
    }

    private fun wakeUpWorkers() {
        CoroutineScope(Dispatchers.Main).launch { wakeUpWorkersTask() }
    }

    /**
     * Runs in order: the softphone extension is woken only after the presence extension's suspend
     * call returns.
     */
    private suspend fun wakeUpWorkersTask() {
        PresenceClientExtension.awake()
        SoftPhoneClientExtension.awake()
    }

    private fun acquireWiFiLock(): WifiManager.WifiLock? {
        try {
            // A null manager yields a null lock, so nothing is acquired and wakeUpWiFi skips the
            // delay and release.
            val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager?
            val wifiLock = wifiManager?.createWifiLock("FCM Listener WiFi Lock")
            wifiLock?.acquire()
            return wifiLock
        } catch (err: Exception) {
            LOGGER.e("Failed to acquire WiFi lock", err)
        }
        // Reached only when creating or acquiring the lock threw.
        return null
    }

    private fun releaseWiFiLock(wifiLock: WifiManager.WifiLock) {
        try {
            wifiLock.release()
        } catch (err: Exception) {
            LOGGER.e("Failed to release WiFi lock", err)
        }
    }

    /**
     * Both "category" and "push_payload" must be present, and the payload must be a JSON object
     * string. Malformed JSON, or any exception thrown inside a handler, is caught below, so that
     * message is logged and dropped. Unknown categories are ignored.
     */
    private fun processMessage(message: RemoteMessage) {
        try {
            val category = message.data["category"]
            val push_payload = message.data["push_payload"]
            val content = if (push_payload != null) JSONObject(push_payload) else null
            if (category != null && content != null) {

                when (category) {
                    "NOTIFICATION" -> {
                        processNotification(message, content)
                    }

                    "NOTIFICATION_REMOVAL" -> {
                        processNotificationRemoval(message, content)
                    }

                    "MISSED_TEAM_CHAT_CALL" -> {
                        processTeamChatMissedCall(message, content)
                    }

                    "INCOMING_TEAM_CHAT_CALL" -> {
                        processTeamChatIncomingCall(message, content)
                    }

                    "INCOMING_TEAM_CHAT_MESSAGE" -> {
                        processTeamChatIncomingMessage(message, content)
                    }

                    "MISSED_CALL" -> {
                        processSoftPhoneMissedCall(message, content)
                    }

                    "INCOMING_CALL" -> {
                        processSoftPhoneIncomingCall(message, content)
                    }

                    "INCOMING_VOICEMAIL" -> {
                        processSoftPhoneVoicemail(message, content)
                    }

                    "INCOMING_SMS" -> {
                        processSoftPhoneIncomingSms(message, content)
                    }

                    else -> {
                    }
                }
            }
        } catch (err: Exception) {
            LOGGER.e("Failed to process push message", err)
        }
    }

    private fun processNotification(message: RemoteMessage, data: JSONObject) {
        val title = readStringJsonParam(data, "title")
        val text = readStringJsonParam(data, "text")
        // Builds the deep link from the product scheme plus the payload's "data" value; if "data"
        // is missing, readStringJsonParam gives "" and the URI is just the scheme followed by
        // "://".
        val uri = Uri.parse(BuildConfiguration.intentFilterProduct + "://" + readStringJsonParam(data, "data"))
        val intent = Intent(Intent.ACTION_MAIN, uri, this, LaunchActivity::class.java)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val notificationManager = NotificationManagerCompat.from(Application.getInstance())
        // A random request code and FLAG_CANCEL_CURRENT give each push a fresh PendingIntent.
        // Because every notification is posted under the same NOTIFICATION_ID, a new push replaces
        // the previously shown one.
        val pendingIntent = PendingIntent.getActivity(Application.getInstance(), Uuid.genAbsIntUuid(), intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        notificationManager.notify(PushMessageNotification.NOTIFICATION_ID, PushMessageNotification.create(title, text, pendingIntent))
    }

    private fun processSoftPhoneIncomingCall(message: RemoteMessage, data: JSONObject) {
    }

    private fun processSoftPhoneMissedCall(message: RemoteMessage, data: JSONObject) {
        val callerPhoneNumber = readStringJsonParam(data, "caller_phone_number")
        val callerName = readStringJsonParam(data, "caller_name")
        // The payload time is scaled by 1000, e.g. 5 becomes 5000; a missing "time" stays 0.
        val time = readLongJsonParam(data, "time") * 1000
        SoftPhoneNotificationsController.showMissedCallNotification(callerPhoneNumber, callerName, time)
    }

    private fun processSoftPhoneVoicemail(message: RemoteMessage, data: JSONObject) {
        val callerPhoneNumber = readStringJsonParam(data, "caller_phone_number")
        val callerName = readStringJsonParam(data, "caller_name")
        val time = readLongJsonParam(data, "time") * 1000
        SoftPhoneNotificationsController.showVoicemailNotification(callerPhoneNumber, callerName, time)
    }

    private fun processSoftPhoneIncomingSms(message: RemoteMessage, data: JSONObject) {
        // The conversation id and the sender number are both read from "sender_phone_number", so
        // SMS notifications are grouped by the sender's number.
        val conversationId = readStringJsonParam(data, "sender_phone_number")
        val senderPhoneNumber = readStringJsonParam(data, "sender_phone_number")
        val senderName = readStringJsonParam(data, "sender_name")
        val text = readStringJsonParam(data, "text")
        val time = readLongJsonParam(data, "time") * 1000
        SoftPhoneNotificationsController.showMessageNotification(conversationId, senderPhoneNumber, senderName, text, time)
    }

    private fun processTeamChatIncomingCall(message: RemoteMessage, data: JSONObject) {
    }

    private fun processTeamChatMissedCall(message: RemoteMessage, data: JSONObject) {
        val chatId = readStringJsonParam(data, "chat_id")
        // A missing "is_group_chat" key reads as false, so the chat is treated as one-to-one.
        val isGroupChat = readBoolJsonParam(data, "is_group_chat")
        val callerId = readStringJsonParam(data, "caller_id")
        val callerName = readStringJsonParam(data, "caller_name")
        val time = readLongJsonParam(data, "time") * 1000
        PresenceNotificationsController.showMissedCallNotification(chatId, isGroupChat, callerId, callerName, time)
    }

    private fun processTeamChatIncomingMessage(message: RemoteMessage, data: JSONObject) {
        val chatId = readStringJsonParam(data, "chat_id")
        val isGroupChat = readBoolJsonParam(data, "is_group_chat")
        val senderId = readStringJsonParam(data, "sender_id")
        val senderName = readStringJsonParam(data, "sender_name")
        val type = readStringJsonParam(data, "type")
        val text = readStringJsonParam(data, "text")
        val time = readLongJsonParam(data, "time") * 1000
        PresenceNotificationsController.showMessageNotification(chatId, isGroupChat, type, senderId, senderName, text, time)
    }

    private fun processNotificationRemoval(message: RemoteMessage, data: JSONObject) {
        // A missing "data" key yields an empty array, so count is 0 and nothing is cancelled.
        val list = readArrayJsonParam(data, "data")
        val count = list.length()
        if (count > 0) {
            var i = 0
            while (i < count) {
                // Each entry must be a JSON object. Otherwise the cast throws, processMessage
                // catches it, and the remaining entries are skipped while the earlier
                // cancellations stay in effect.
                val item = list[i] as JSONObject
                val category = readStringJsonParam(item, "category")
                when (category) {
                    "MISSED_CALL" -> {
                        // Cancellation uses the item's time scaled by 1000, the same scaling
                        // applied when the notification was shown.
                        val time = readLongJsonParam(item, "time")
                        SoftPhoneNotificationsController.cancelMissedCallNotifications(time * 1000)
                    }
                    "INCOMING_VOICEMAIL" -> {
                        val time = readLongJsonParam(item, "time")
                        SoftPhoneNotificationsController.cancelVoicemailNotifications(time * 1000)
                    }
                    "INCOMING_SMS" -> {
                        // For SMS, team chat call and team chat message items, "data" carries the
                        // conversation or chat id to cancel within.
                        val conversationId = readStringJsonParam(item, "data")
                        val time = readLongJsonParam(item, "time")
                        SoftPhoneNotificationsController.cancelMessageNotifications(conversationId, time * 1000)
                    }
                    "MISSED_TEAM_CHAT_CALL" -> {
                        val chatId = readStringJsonParam(item, "data")
                        val time = readLongJsonParam(item, "time")
                        PresenceNotificationsController.cancelMissedCallNotifications(chatId, time * 1000)
                    }
                    "INCOMING_TEAM_CHAT_MESSAGE" -> {
                        val chatId = readStringJsonParam(item, "data")
                        val time = readLongJsonParam(item, "time")
                        PresenceNotificationsController.cancelMessageNotifications(chatId, time * 1000)
                    }
                    else -> {
                    }
                }
                i++
            }
        }
    }

    private fun readArrayJsonParam(data: JSONObject, key: String): JSONArray {
        // If the key exists but does not hold an array, getJSONArray throws, and that exception
        // ends the processing of the message.
        return if (data.has(key)) data.getJSONArray(key) else JSONArray()
    }

    private fun readStringJsonParam(data: JSONObject, key: String): String {
        // Absent keys give "" rather than throwing, so the handlers pass empty strings on to the
        // controllers.
        return if (data.has(key)) data.getString(key) else ""
    }

    private fun readLongJsonParam(data: JSONObject, key: String, defaultValue: Long = 0): Long {
        // If the key is present but its value cannot be converted to a long, getLong throws a
        // JSONException, which processMessage catches.
        return if (data.has(key)) data.getLong(key) else defaultValue
    }

    private fun readBoolJsonParam(data: JSONObject, key: String, defaultValue: Boolean = false): Boolean {
        // If the key is present but its value is not a boolean, getBoolean throws instead of
        // returning defaultValue.
        return if (data.has(key)) data.getBoolean(key) else defaultValue
    }

}

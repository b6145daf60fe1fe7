/*
 * Posts a chat's newest message on the messages channel, titled with the sender's name. Audio,
 * picture and file messages get a placeholder text, and other messages show their raw text.
 */
package com.veldevex.meetingclient.presence.notifications

import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.veldevex.meetingclient.R
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.fcm.FCMListenerService
import com.veldevex.meetingclient.notifications.AppNotifications
import com.veldevex.meetingclient.presence.PresenceNotificationData
import java.io.File

/**
 * One notification per chat, showing the chat's latest message.
 */
object PresenceMessageNotification {
    /**
     * Keyed by chat, so a new message in the same chat replaces the previous notification instead
     * of stacking a second one.
     */
    fun generateId(chatId: String): Int = chatId.hashCode()

    fun show(data: PresenceNotificationData, largeIcon: File?) {
        val context = Application.getInstance()
        // Example: for a file message, messageText is put into the notification_message_file
        // string. Audio and picture messages ignore messageText.
        val text = when (data.messageType) {
            FCMListenerService.TEAM_CHAT_MESSAGE_TYPE_AUDIO -> context.getString(R.string.notification_message_audio)
            FCMListenerService.TEAM_CHAT_MESSAGE_TYPE_PICTURE -> context.getString(R.string.notification_message_picture)
            FCMListenerService.TEAM_CHAT_MESSAGE_TYPE_FILE -> context.getString(R.string.notification_message_file, data.messageText)
            else -> data.messageText
        }
        val extras = Bundle()
        extras.putString("extra_presence_chat_id", data.chatId)
        // The time is stored in the extras too, so it can be read back from the posted
        // notification.
        extras.putLong("extra_presence_time", data.messageTime)
        AppNotifications.notify("PRESENCE_MESSAGE", generateId(data.chatId),
            AppNotifications.builder(AppNotifications.CHANNEL_MESSAGES)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentTitle(data.messageSenderName)
                .setContentText(text)
                .setWhen(data.messageTime)
                .setShowWhen(true)
                .setLargeIcon(AppNotifications.largeIcon(largeIcon))
                .setContentIntent(AppNotifications.launchIntent())
                .addExtras(extras))
    }
}

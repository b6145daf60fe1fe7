package com.veldevex.meetingclient.softphone.notifications

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.veldevex.meetingclient.R
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.notifications.AppNotifications
import com.veldevex.meetingclient.softphone.SoftPhoneNotificationData
import java.io.File

/**
 * One notification per conversation, showing its latest message, with a reply action that sends
 * the typed text to the conversation.
 */
object SoftPhoneMessageNotification {
    const val EXTRA_CHAT_ID = "extra_softphone_chat_id"
    const val REPLY_TEXT = "reply_text"

    fun generateId(phoneNumber: String): Int = phoneNumber.hashCode()

    fun show(data: SoftPhoneNotificationData, largeIcon: File?) {
        val context = Application.instance
        val extras = Bundle()
        extras.putString("extra_softphone_phone_number", data.chatId)
        extras.putLong("extra_softphone_time", data.messageTime)

        val replyIntent = Intent(context, SoftPhoneMessageReplyReceiver::class.java)
        replyIntent.putExtra(EXTRA_CHAT_ID, data.chatId)
        // The system adds the typed text to the intent, so it must stay mutable
        val replyFlags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        val replyPendingIntent = PendingIntent.getBroadcast(context, generateId(data.chatId), replyIntent, replyFlags)
        val replyLabel = context.getString(R.string.notification_action_reply)
        val replyAction = NotificationCompat.Action.Builder(R.drawable.ic_system_notification, replyLabel, replyPendingIntent)
            .addRemoteInput(RemoteInput.Builder(REPLY_TEXT).setLabel(replyLabel).build())
            .build()

        AppNotifications.notify("SOFTPHONE_MESSAGE", generateId(data.chatId),
            AppNotifications.builder(AppNotifications.CHANNEL_MESSAGES)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentTitle(if (data.senderName.isNullOrEmpty()) data.formattedPhoneNumber else data.senderName)
                .setContentText(data.text)
                .setWhen(data.messageTime)
                .setShowWhen(true)
                .setLargeIcon(AppNotifications.largeIcon(largeIcon))
                .setContentIntent(AppNotifications.launchIntent())
                .addAction(replyAction)
                .addExtras(extras))
    }
}

/*
 * Posts a missed-call notification for a chat on the missed-calls channel, titled with the
 * caller's name and timestamped with the call time.
 */
package com.veldevex.meetingclient.presence.notifications

import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.veldevex.meetingclient.R
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.notifications.AppNotifications
import com.veldevex.meetingclient.presence.PresenceNotificationData
import java.io.File

/**
 * One notification per chat for the chat's last missed call.
 */
object PresenceMissedCallNotification {
    /**
     * One id per chat: a later missed call in the same chat replaces the earlier notification.
     */
    fun generateId(chatId: String): Int = chatId.hashCode()

    fun show(data: PresenceNotificationData, largeIcon: File?) {
        val extras = Bundle()
        // The chat id and call time go into the extras, so they can be read back from the posted
        // notification.
        extras.putString("extra_presence_chat_id", data.chatId)
        extras.putLong("extra_presence_time", data.callTime)
        AppNotifications.notify("PRESENCE_MISSED_CALL", generateId(data.chatId),
            AppNotifications.builder(AppNotifications.CHANNEL_MISSED_CALLS)
                .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
                .setContentTitle(data.callCallerName)
                .setContentText(Application.getInstance().getString(R.string.notification_missed_call))
                .setWhen(data.callTime)
                .setShowWhen(true)
                .setLargeIcon(AppNotifications.largeIcon(largeIcon))
                .setContentIntent(AppNotifications.launchIntent())
                .addExtras(extras))
    }
}

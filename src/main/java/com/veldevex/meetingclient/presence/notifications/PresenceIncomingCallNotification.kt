/*
 * Posts a high-priority, ongoing ringing notification on the calls channel for a chat's incoming
 * call, with the caller's name and picture; tapping it opens the app.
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
 * Rings for a chat's call until the call is answered, declined or ends.
 */
object PresenceIncomingCallNotification {
    /**
     * The same chat gives the same id, so a second show replaces the first. The tag keeps it apart
     * from the message and missed-call notifications that share the id.
     */
    fun generateId(chatId: String): Int = chatId.hashCode()

    fun show(data: PresenceNotificationData, largeIcon: File?) {
        val extras = Bundle()
        extras.putString("extra_presence_chat_id", data.chatId)
        AppNotifications.notify("PRESENCE_INCOMING_CALL", generateId(data.chatId),
            AppNotifications.builder(AppNotifications.CHANNEL_CALLS)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setContentTitle(data.callCallerName)
                .setContentText(Application.getInstance().getString(R.string.notification_incoming_call))
                .setLargeIcon(AppNotifications.largeIcon(largeIcon))
                .setContentIntent(AppNotifications.launchIntent())
                .addExtras(extras))
    }
}

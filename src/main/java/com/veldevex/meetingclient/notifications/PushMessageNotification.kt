/*
 * Builds, without posting, a general-channel notification for a push, with its full text shown
 * when expanded and the given intent fired on tap.
 */
package com.veldevex.meetingclient.notifications

import android.app.Notification
import android.app.PendingIntent
import androidx.core.app.NotificationCompat

/**
 * The notification of a generic push: its title and text, opening what the push points at.
 */
object PushMessageNotification {
    const val NOTIFICATION_ID = 1001

    fun create(title: String, text: String, pendingIntent: PendingIntent): Notification {
        return AppNotifications.builder(AppNotifications.CHANNEL_GENERAL)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pendingIntent)
            .build()
    }
}

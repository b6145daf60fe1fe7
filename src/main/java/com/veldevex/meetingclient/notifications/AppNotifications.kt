/*
 * Central setup for the app's notifications. Every builder() call first registers the four
 * channels, then returns a builder that the push and presence notifications finish and pass to
 * notify(). launchIntent gives them a common tap action, and largeIcon turns a stored picture file
 * into the bitmap they show.
 */
package com.veldevex.meetingclient.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.veldevex.meetingclient.R
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.ui.activities.LaunchActivity
import com.telvovia.commonlib.utils.Uuid
import java.io.File

/**
 * The notification channels and the parts that the push, presence and soft-phone notifications
 * share.
 */
object AppNotifications {
    /**
     * Channel ids to pass to builder(); createChannels registers each one with the importance set
     * there.
     */
    const val CHANNEL_GENERAL = "general_v1"
    const val CHANNEL_MESSAGES = "messages_v1"
    const val CHANNEL_CALLS = "calls_v1"
    const val CHANNEL_MISSED_CALLS = "missed_calls_v1"

    /**
     * A builder on the given channel with the app's small icon, cancelled when tapped. The
     * channels are created on the first use.
     */
    fun builder(channelId: String): NotificationCompat.Builder {
        val context = Application.getInstance()
        // Registering on every call does no harm: Android keeps an existing channel's importance
        // and only updates its name, so the user's changes to a channel survive.
        createChannels(context)
        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_system_notification)
            .setAutoCancel(true)
    }

    /**
     * Opens the app the way the launcher does.
     */
    fun launchIntent(): PendingIntent {
        val context = Application.getInstance()
        val intent = Intent(context, LaunchActivity::class.java)
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_CANCEL_CURRENT cancels an earlier pending intent with the same intent and request
        // code before making this one, and FLAG_IMMUTABLE stops senders from filling in the
        // intent.
        return PendingIntent.getActivity(context, Uuid.genAbsIntUuid(), intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Null when there is no file yet or it holds no image.
     */
    fun largeIcon(file: File?): Bitmap? {
        // decodeFile gives null for a file that is not a decodable image, so a missing or
        // unreadable picture only drops the icon.
        return if (file?.exists() == true) BitmapFactory.decodeFile(file.path) else null
    }

    /**
     * The tag and id together name the notification: posting again with the same pair replaces it,
     * which the presence notifications rely on to keep one per chat.
     */
    fun notify(tag: String, id: Int, builder: NotificationCompat.Builder) {
        NotificationManagerCompat.from(Application.getInstance()).notify(tag, id, builder.build())
    }

    private fun createChannels(context: Context) {
        val manager = NotificationManagerCompat.from(context)
        manager.createNotificationChannelsCompat(listOf(
            channel(context, CHANNEL_GENERAL, NotificationManagerCompat.IMPORTANCE_DEFAULT, R.string.notification_channel_general),
            channel(context, CHANNEL_MESSAGES, NotificationManagerCompat.IMPORTANCE_HIGH, R.string.notification_channel_messages),
            channel(context, CHANNEL_CALLS, NotificationManagerCompat.IMPORTANCE_HIGH, R.string.notification_channel_calls),
            channel(context, CHANNEL_MISSED_CALLS, NotificationManagerCompat.IMPORTANCE_DEFAULT, R.string.notification_channel_missed_calls)
        ))
    }

    private fun channel(context: Context, id: String, importance: Int, nameResId: Int): NotificationChannelCompat {
        return NotificationChannelCompat.Builder(id, importance).setName(context.getString(nameResId)).build()
    }
}

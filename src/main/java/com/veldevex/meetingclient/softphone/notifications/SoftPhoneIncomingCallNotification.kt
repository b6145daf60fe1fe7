/*
 * Posts a high-priority, ongoing call notification for an incoming soft-phone call, keyed by its
 * call id. A tap opens the app, and the extras carry the caller's number.
 */
package com.veldevex.meetingclient.softphone.notifications

import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.veldevex.meetingclient.R
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.notifications.AppNotifications
import com.veldevex.meetingclient.softphone.SoftPhoneNotificationData
import java.io.File

/**
 * Rings for an inbound call until the call changes state.
 */
object SoftPhoneIncomingCallNotification {
    /**
     * Long.hashCode folds the two halves of the id with xor, so ids from 0 below 2^31 map to
     * themselves (42 gives 42), and the same call always gets the same id.
     */
    fun generateId(callId: Long): Int = callId.hashCode()

    fun show(data: SoftPhoneNotificationData, largeIcon: File?) {
        val extras = Bundle()
        extras.putString("extra_softphone_phone_number", data.incomingCallPhoneNumber)
        // The title falls back to the phone number when the name is null or empty.
        AppNotifications.notify("SOFTPHONE_INCOMING_CALL", generateId(data.incomingCallId),
            AppNotifications.builder(AppNotifications.CHANNEL_CALLS)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setContentTitle(if (data.incomingCallName.isNullOrEmpty()) data.incomingCallPhoneNumber else data.incomingCallName)
                .setContentText(Application.instance.getString(R.string.notification_incoming_call))
                .setLargeIcon(AppNotifications.largeIcon(largeIcon))
                .setContentIntent(AppNotifications.launchIntent())
                .addExtras(extras))
    }
}

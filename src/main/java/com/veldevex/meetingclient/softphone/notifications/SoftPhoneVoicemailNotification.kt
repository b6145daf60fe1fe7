package com.veldevex.meetingclient.softphone.notifications

import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.veldevex.meetingclient.R
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.notifications.AppNotifications
import com.veldevex.meetingclient.softphone.SoftPhoneNotificationData
import java.io.File

/**
 * One notification per phone number for its last voicemail.
 */
object SoftPhoneVoicemailNotification {
    fun generateId(phoneNumber: String): Int = phoneNumber.hashCode()

    fun show(data: SoftPhoneNotificationData, largeIcon: File?) {
        val phoneNumber = data.voicemailPhoneNumber ?: ""
        val extras = Bundle()
        extras.putString("extra_softphone_phone_number", phoneNumber)
        extras.putLong("extra_softphone_time", data.voicemailTime)
        AppNotifications.notify("SOFTPHONE_VOICEMAIL", generateId(phoneNumber),
            AppNotifications.builder(AppNotifications.CHANNEL_MISSED_CALLS)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentTitle(if (data.voicemailName.isNullOrEmpty()) phoneNumber else data.voicemailName)
                .setContentText(Application.instance.getString(R.string.notification_voicemail))
                .setWhen(data.voicemailTime)
                .setShowWhen(true)
                .setLargeIcon(AppNotifications.largeIcon(largeIcon))
                .setContentIntent(AppNotifications.launchIntent())
                .addExtras(extras))
    }
}

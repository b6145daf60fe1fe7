package com.veldevex.meetingclient.softphone.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import com.veldevex.meetingclient.softphone.SoftPhoneNotificationsController
import com.veldevex.meetingclient.softphone.workers.SoftPhoneNotificationSendMessageWorker

/**
 * Takes the text typed into a message notification's reply and hands it to the worker that sends
 * it; the answered notification goes away.
 */
class SoftPhoneMessageReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val chatId = intent.getStringExtra(SoftPhoneMessageNotification.EXTRA_CHAT_ID) ?: ""
        val text = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(SoftPhoneMessageNotification.REPLY_TEXT)?.toString() ?: ""
        SoftPhoneNotificationSendMessageWorker.enqueueWork(chatId, text)
        SoftPhoneNotificationsController.cancelMessageNotifications(chatId)
    }
}

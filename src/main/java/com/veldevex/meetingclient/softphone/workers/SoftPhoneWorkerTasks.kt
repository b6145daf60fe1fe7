package com.veldevex.meetingclient.softphone.workers

import com.veldevex.meetingclient.softphone.SoftPhoneClientExtension
import com.veldevex.meetingclient.softphone.SoftPhoneNotificationsController
import com.telvovia.meetingclient.jni.JniSoftPhoneClient
import java.io.File

/**
 * The file that the soft-phone notifications read the number's picture from.
 */
internal fun pictureFile(phoneNumber: String): File? {
    return SoftPhoneNotificationsController.getUserPictureFileName(phoneNumber)
}

/**
 * One try to send a reply: a process started by the notification has no client yet, so the stored
 * configuration brings it back. The message goes out once the client is connected, and onSent
 * then runs.
 */
internal suspend fun sendMessageAttempt(chatId: String, text: String, onSent: () -> Unit) {
    val client = JniSoftPhoneClient.Instance.get() ?: SoftPhoneClientExtension.awake()
    if (client != null && client.state == 2 && client.sendMessage(chatId, text) != 0L) {
        onSent()
    }
}

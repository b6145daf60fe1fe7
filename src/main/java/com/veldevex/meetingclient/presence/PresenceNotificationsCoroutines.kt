/*
 * Top-level suspend extensions that PresenceNotificationsController runs to post message,
 * missed-call and incoming-call notifications. Each one registers an entry that holds its own Job
 * in one of the controller's lists, suspends in pictureOf until the user's picture is ready, and
 * then posts through the matching notification object only if its entry is still listed.
 */
package com.veldevex.meetingclient.presence

import com.veldevex.meetingclient.presence.notifications.PresenceIncomingCallNotification
import com.veldevex.meetingclient.presence.notifications.PresenceMessageNotification
import com.veldevex.meetingclient.presence.notifications.PresenceMissedCallNotification
import java.io.File
import kotlinx.coroutines.Job
import kotlin.coroutines.coroutineContext

// The show coroutines of PresenceNotificationsController. Each one is tracked in its list while it
// waits for the picture, so a cancel of all stops it, and it shows only if no cancel removed it.

internal suspend fun PresenceNotificationsController.showMessageNotificationCoroutine(data: PresenceNotificationData) {
    // The Job is the calling coroutine's; the !! throws if this runs in a context with no Job. The
    // entry is added before the first suspension, so a cancel issued during the wait finds it.
    val entry = PresenceNotificationsController.IncomingMessage(data.chatId, data.messageTime, coroutineContext[Job]!!)
    incomingMessages.add(entry)
    val picture = pictureOf(data.chatIsGroup, data.messageSenderId)
    if (incomingMessages.contains(entry)) {
        PresenceMessageNotification.show(data, picture)
    }
}

internal suspend fun PresenceNotificationsController.showMissedCallNotificationCoroutine(data: PresenceNotificationData) {
    val entry = PresenceNotificationsController.MissedCall(data.chatId, data.callTime, coroutineContext[Job]!!)
    missedCalls.add(entry)
    val picture = pictureOf(data.chatIsGroup, data.callCallerId)
    if (missedCalls.contains(entry)) {
        PresenceMissedCallNotification.show(data, picture)
    }
}

/**
 * The entry is keyed by callRef, so the call's updates and its end find the notification.
 */
internal suspend fun PresenceNotificationsController.onCallStartedCoroutine(data: PresenceNotificationData, callRef: Long, chatRef: Long) {
    val entry = PresenceNotificationsController.IncomingCall(data.chatId, callRef, coroutineContext[Job]!!)
    incomingCalls.add(entry)
    val picture = pictureOf(data.chatIsGroup, data.callCallerId)
    if (incomingCalls.contains(entry)) {
        PresenceIncomingCallNotification.show(data, picture)
    }
}

/**
 * Group chats and unknown users have no picture; otherwise waits for the download the caller
 * queued.
 */
private suspend fun PresenceNotificationsController.pictureOf(group: Boolean, subscriptionId: String): File? {
    if (group || subscriptionId.isEmpty()) {
        return null
    }
    // The only suspension point: while waiting here the caller's entry may be removed or its Job
    // cancelled.
    waitPictureReady(subscriptionId)
    return getUserPictureFileName(subscriptionId)
}

/*
 * WorkManager job that asks the presence client to download one user's picture to the path
 * PresenceNotificationsController gives for that user. enqueueWork packs the id into the input
 * data. doWork checks the id, the client and the once-per-process set before it starts the
 * download.
 */
package com.veldevex.meetingclient.presence.workers

import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.presence.PresenceNotificationsController
import com.telvovia.commonlib.utils.Log
import com.telvovia.meetingclient.jni.JniPresenceClient

/**
 * Fetches a team-chat user's picture through the presence client into the file that the
 * notifications read. Each user is fetched at most once per process.
 */
class PresenceNotificationDownloadPictureWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object {
        private val LOGGER = Log.Logger(PresenceNotificationDownloadPictureWorker::class.java)
        const val EXTRA_SUBSCRIPTION_ID = "SUBSCRIPTION_ID"
        /**
         * Lives in the companion, so it lasts as long as the process and is shared by all worker
         * instances. It is not saved, so a new process fetches the pictures again.
         */
        private val processedSubscriptionIds = LinkedHashSet<String>()

        fun enqueueWork(subscriptionId: String) {
            val data = Data.Builder()
                .putString(EXTRA_SUBSCRIPTION_ID, subscriptionId)
                .build()
            val workRequest = OneTimeWorkRequest.Builder(PresenceNotificationDownloadPictureWorker::class.java)
                .setInputData(data)
                .build()
            // Each call enqueues a new request; repeats for the same user are filtered in doWork,
            // not here.
            WorkManager.getInstance(Application.getInstance()).enqueue(workRequest)
        }
    }

    override fun doWork(): Result {
        try {
            val subscriptionId = inputData.getString(EXTRA_SUBSCRIPTION_ID) ?: ""
            // Without a client nothing is marked, so a later notification tries again
            val client = JniPresenceClient.Instance.get()
            if (subscriptionId.isNotEmpty() && client != null && !processedSubscriptionIds.contains(subscriptionId)) {
                val pictureFile = PresenceNotificationsController.getUserPictureFileName(subscriptionId)
                if (pictureFile != null) {
                    // Marked before the download starts, so a download that fails is not retried
                    // in this process.
                    processedSubscriptionIds.add(subscriptionId)
                    client.downloadUserPicture(subscriptionId, pictureFile.path)
                }
            }
        } catch (e: Exception) {
            // Any exception is logged and the work still reports success, so WorkManager does not
            // retry it.
            LOGGER.e("Failed to download picture", e)
        }
        return Result.success()
    }
}

/*
 * Sends a chat message in the background and keeps retrying for a while until it goes through.
 * enqueueWork packs the chat id and the text into a one-time WorkManager request. doWork calls
 * sendMessageAttempt with a callback that sets sent, and it loops on that flag.
 */
package com.veldevex.meetingclient.softphone.workers

import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.veldevex.meetingclient.app.Application
import kotlinx.coroutines.runBlocking

class SoftPhoneNotificationSendMessageWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object {
        const val EXTRA_CHAT_ID = "CHAT_ID"
        const val EXTRA_TEXT = "TEXT"

        private const val MAX_TRIES_COUNT = 30
        private const val DELAY = 1000L

        fun enqueueWork(chatId: String, text: String){
            val data = Data.Builder()
                    .putString(EXTRA_CHAT_ID, chatId)
                    .putString(EXTRA_TEXT, text)
                    .build()
            val workRequest = OneTimeWorkRequest.Builder(SoftPhoneNotificationSendMessageWorker::class.java)
                    .setInputData(data)
                    .build()
            WorkManager.getInstance(Application.instance).enqueue(workRequest)
        }
    }

    override fun doWork(): Result {
        val chatId = inputData.getString(EXTRA_CHAT_ID) ?: ""
        val text = inputData.getString(EXTRA_TEXT) ?: ""
        // If the chat id or the text is empty, no attempt is made and the worker still ends in
        // success.
        if(chatId.isNotEmpty() && text.isNotEmpty()){
            var triesCount = 0
            var sent = false
            // Retry until the message is sent or the tries run out
            while (!sent && triesCount++ < MAX_TRIES_COUNT){
                runBlocking {
                    sendMessageAttempt(chatId, text) {sent = true}
                }
                Thread.sleep(DELAY)
            }
        }
        return Result.success()
    }
}

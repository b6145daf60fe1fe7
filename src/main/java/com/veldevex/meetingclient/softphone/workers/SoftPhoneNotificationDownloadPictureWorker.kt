/*
 * Looks up the device contact that matches a phone number and saves that contact's photo to a
 * picture file, working off the main thread through WorkManager. enqueueWork puts the number into
 * the input data of a one-time request. doWork reads the number back, normalises it and claims it
 * in a process-wide set. downloadPicture then opens the contact's thumbnail stream, decodes it and
 * writes it to the file that pictureFile returns. A number is claimed at most once per process,
 * whether or not its download works, and the worker always reports success.
 */
package com.veldevex.meetingclient.softphone.workers

import android.content.Context
import android.provider.ContactsContract
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.contacts.ContactsProvider
import com.telvovia.commonlib.utils.Contacts
import com.telvovia.commonlib.utils.ImageUtils
import com.telvovia.commonlib.utils.Log
import com.telvovia.commonlib.utils.PhoneNumberUtils
import java.io.InputStream
import kotlinx.coroutines.runBlocking

class SoftPhoneNotificationDownloadPictureWorker(context: Context, workerParams: WorkerParameters)
    : Worker(context, workerParams) {

    companion object {

        private val LOGGER = Log.Logger(SoftPhoneNotificationDownloadPictureWorker::class.java)
        const val EXTRA_PHONE_NUMBER = "PHONE_NUMBER"
        /**
         * Insertion-ordered set of the numbers already claimed. It is private and only ever added
         * to, so it grows for the life of the process and guards every instance of this worker.
         */
        private val processedPhoneNumbers = LinkedHashSet<String>()

        fun enqueueWork(phoneNumber: String){
            val data = Data.Builder()
                    .putString(EXTRA_PHONE_NUMBER, phoneNumber)
                    .build()

            val workRequest = OneTimeWorkRequest.Builder(SoftPhoneNotificationDownloadPictureWorker::class.java)
                    .setInputData(data)
                    .build()
            WorkManager.getInstance(Application.instance).enqueue(workRequest)
        }
    }

    override fun doWork(): Result {
        try{
            // A missing extra becomes an empty string, and the emptiness check below then skips
            // all work.
            val phoneNumber = this.inputData.getString(EXTRA_PHONE_NUMBER) ?: ""
            val uniformPhoneNumber = PhoneNumberUtils.uniform(phoneNumber, 5) ?: ""
            if(uniformPhoneNumber.isNotEmpty()){
                // The number is marked before the download, in one step with the check, so a failed
                // download is not tried again for that number and two workers don't both take it.
                if(synchronized(processedPhoneNumbers) { processedPhoneNumbers.add(uniformPhoneNumber) }){
                    downloadPicture(uniformPhoneNumber)
                }
            }
        }catch (e: Exception){
            LOGGER.e("Failed to download picture", e)
        }
        // Success is returned on every path, including after a logged error, so WorkManager does
        // not reschedule this request.
        return Result.success()
    }

    private fun downloadPicture(phoneNumber: String){
        val uniformPhoneNumber = PhoneNumberUtils.uniform(phoneNumber, 5) ?: ""
        if(uniformPhoneNumber.isNotEmpty()){
            val contentResolver = Application.instance.contentResolver
            val contact = ContactsProvider.matchContactByPhoneNumber(uniformPhoneNumber)
            if(contentResolver != null && contact != null){
                var inputStream: InputStream? = null
                try{
                    // Passing false asks for the thumbnail-size photo rather than the
                    // high-resolution one, and the stream is null when the contact has no photo.
                    inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
                            contentResolver,
                            Contacts.getContactContentUri(contentResolver, contact.id, null),
                            false)
                    val bitmap = ImageUtils.decodeImageStream(inputStream)
                    if(bitmap != null){
                        // runBlocking makes this worker thread wait for pictureFile to finish. A
                        // null result means there is nowhere to write, so nothing is saved.
                        val pictureFile = runBlocking {
                            pictureFile(phoneNumber)
                        }
                        if(pictureFile != null){
                            ImageUtils.scaleToFitBitmapAsJpeg(bitmap, pictureFile, 256, 256, false, 100)
                        }
                    }
                }catch (e: Exception){

                }finally {
                    // Closing in finally frees the stream on every path, and a failing close is
                    // ignored so that it cannot escape into doWork.
                    if(inputStream != null){
                        try{
                            inputStream.close()
                        }catch (e: Exception){

                        }
                    }
                }
            }
        }
    }
}

/*
 * Keeps the app's log messages in an in-memory ring buffer while advanced logging is on.
 * setupLogger derives the mode from the debug flag or developer mode. Only when the mode changes
 * does it reconfigure the shared Log facility and the native logger and install or remove the
 * delegate that feeds LogBuffer. LogBuffer.write stamps each message with the time, stores it, and
 * also writes it to fileOutputStream when one is open; snapshot returns the stored bytes oldest
 * first.
 */
package com.veldevex.meetingclient.logs

import com.veldevex.meetingclient.app.AppSettingsProvider
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.config.BuildConfiguration
import com.veldevex.meetingclient.jni.JniAppExtension
import com.telvovia.commonlib.utils.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object LogsManager {
    private const val LOG_TO_FILE = false

    /**
     * Null until the first setup, so the first call always applies its value.
     */
    private var advancedLogging: Boolean? = null
    private var fileOutputStream: FileOutputStream? = null

    private val logDelegate = Log.Delegate { _, _, message, _ -> LogBuffer.write(message) }

    object LogBuffer {
        /**
         * 2,048,000 bytes; once full, new text overwrites the oldest bytes.
         */
        private val buffer = ByteArray(1000 * 2048)
        private val timeFormatter = SimpleDateFormat.getTimeInstance()
        private var position: Int = 0
        /**
         * Set on the first wrap; from then on the whole buffer holds log data and position marks
         * the oldest byte.
         */
        private var circular: Boolean = false

        @Synchronized
        fun snapshot(): ByteArray {
            // Example with a 10-byte buffer and position 3: bytes 3..9 come first, then bytes
            // 0..2, which restores write order.
            if (circular) {
                val snapshot = ByteArray(buffer.size)
                buffer.copyInto(snapshot, 0, position, buffer.size)
                buffer.copyInto(snapshot, buffer.size - position, 0, position)
                return snapshot
            }
            if (position > 0) {
                val snapshot = ByteArray(position)
                buffer.copyInto(snapshot, 0, 0, position)
                return snapshot
            }
            return ByteArray(0)
        }

        @Synchronized
        fun write(message: String?) {
            if (message != null) {

                // Each entry is stored as "<time> > <message>\n".
                val time = timeFormatter.format(Date()).toByteArray()
                val separator = " > ".toByteArray()
                val msg = message.toByteArray()
                val newLine = "\n".toByteArray()

                write(time)
                write(separator)
                write(msg)
                write(newLine)

                try {
                    fileOutputStream?.write(time)
                    fileOutputStream?.write(separator)
                    fileOutputStream?.write(msg)
                    fileOutputStream?.write(newLine)
                    fileOutputStream?.flush()
                } catch (ex: Exception) {
                    android.util.Log.e("MeetingClient", "Failed to write log: " + ex)
                }
            }
        }

        /**
         * Example with a 10-byte buffer at position 8 and a 5-byte array: 2 bytes fill the end,
         * position wraps to 0, and the recursive call writes the remaining 3, leaving position at
         * 3.
         */
        private fun write(array: ByteArray, offset: Int = 0) {
            val size = array.size - offset
            if (size > 0) {
                val availableSize = buffer.size - position
                if (availableSize >= size) {
                    array.copyInto(buffer, position, offset, offset + size)
                    position += size
                } else {
                    val nextOffset = offset + availableSize
                    array.copyInto(buffer, position, offset, nextOffset)
                    position = 0
                    circular = true
                    write(array, nextOffset)
                }
            }
        }
    }

    fun setupLogger() {
        setupLogger(Application.getInstance().isDebug || AppSettingsProvider.developerMode)
    }

    private fun setupLogger(advancedLogging: Boolean) {
        // Repeated calls with an unchanged mode do nothing.
        if (LogsManager.advancedLogging != advancedLogging) {
            LogsManager.advancedLogging = advancedLogging

            val appId = BuildConfiguration.getAppId()

            Log.setTag(if (appId != null) appId else "")
            Log.setVerboseLoggingEnabled(advancedLogging)
            // In normal mode the delegate is removed, so the buffer stops filling but keeps what
            // it already holds.
            Log.setDelegate(if (advancedLogging) logDelegate else null)
            JniAppExtension.setupLogger(advancedLogging, false)

            // A log file is only opened when LOG_TO_FILE is true; it then receives every message
            // that reaches LogBuffer.write.
            if (LOG_TO_FILE) {
                try {
                    val calendar = Calendar.getInstance()
                    val year = calendar.get(Calendar.YEAR)
                    val month = calendar.get(Calendar.MONTH)
                    val day = calendar.get(Calendar.DAY_OF_MONTH)
                    val hour = calendar.get(Calendar.HOUR_OF_DAY)
                    val minute = calendar.get(Calendar.MINUTE)
                    val second = calendar.get(Calendar.SECOND)

                    val logsDir = Application.getInstance().getExternalFilesDir(null)
                    val file = File(logsDir, "${year}_${month}_${day}_${hour}_${minute}_${second}.log")

                    fileOutputStream = FileOutputStream(file)
                } catch (ex: Exception) {
                    android.util.Log.e("MeetingClient", "Failed to create logs file: " + ex)
                }
            }
        }
    }
}

/*
 * A started, unbound service whose life follows the screen capture controller. update() starts or
 * stops it from the controller's state. Each start command puts the service in the foreground with
 * an ongoing notification and then tells the controller to capture with this service. Destroying
 * the service leaves the foreground and removes that notification.
 */
package com.veldevex.meetingclient.capture

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.veldevex.meetingclient.R
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.config.BuildConfiguration
import com.veldevex.meetingclient.ui.activities.LaunchActivity
import com.telvovia.commonlib.screencapture.ScreenCaptureController
import com.telvovia.commonlib.utils.ServiceUtils
import com.telvovia.commonlib.utils.Uuid

/**
 * Android lets the screen be captured only while a foreground service of the mediaProjection
 * type runs, so this one runs while the capture starts and lasts.
 */
class ScreenCaptureService : Service() {
    companion object {
        /**
         * Derived from the class name's hash, so the id is the same across runs and for every
         * start of the service.
         */
        private val NOTIFICATION_ID = ScreenCaptureService::class.java.name.hashCode()

        /**
         * A fresh explicit intent on each access. Start and stop name the same component, which is
         * all stopService needs to match.
         */
        private val launchIntent: Intent
            get() {
                return Intent(Application.getInstance(), ScreenCaptureService::class.java)
            }

        /**
         * Runs in the capture states 2 (starting) and 3 (capturing); idle and requested (the user
         * has not agreed yet) stop it.
         */
        fun update() {
            when (ScreenCaptureController.getInstance().state) {
                // Every state other than these two leads to a stop request.
                ScreenCaptureController.STATE_STARTING, ScreenCaptureController.STATE_CAPTURING -> com.telvovia.commonlib.application.Application.Services.startService(launchIntent)
                else -> com.telvovia.commonlib.application.Application.Services.stopService(launchIntent)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Binding is refused; the service lives by start and stop requests alone.
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Entered before startCapturing, so the capture begins inside a running foreground
        // service.
        ServiceUtils.enableForegroundMode(this, NOTIFICATION_ID, createNotification())
        ScreenCaptureController.getInstance().startCapturing(this)
        // Not sticky: after the process is killed the system does not recreate the service, and
        // only a new start request brings it back.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // true removes the ongoing notification together with the foreground state.
        ServiceUtils.disableForegroundMode(this, true)
    }

    private fun createNotification(): Notification {
        val title = getString(R.string.notification_audio_session_title)
        // A null app name falls back to an empty string, so the format argument is never null.
        val text = getString(R.string.notification_audio_session_text, BuildConfiguration.getAppName() ?: "")

        // A launcher-style intent with NEW_TASK, which is required when starting an activity from
        // a non-activity context. Tapping the notification opens the app as its launcher icon
        // would.
        val launchIntent = Intent(this, LaunchActivity::class.java)
        launchIntent.action = Intent.ACTION_MAIN
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // On Android 8.0 and later the notification shows only if a channel with this id exists.
        return NotificationCompat.Builder(this, "primary_background_v1")
            .setSmallIcon(R.drawable.ic_system_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, Uuid.genAbsIntUuid(), launchIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()
    }
}

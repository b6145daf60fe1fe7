/*
 * Turns a tap on a media notification button into the matching call on
 * PlatformMediaSessionController's current callback. getLaunchPendingIntent builds a broadcast to
 * this receiver that carries the action, and onReceive reads the action back and dispatches it.
 */
package com.veldevex.meetingclient.media

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.media.session.PlaybackStateCompat
import com.veldevex.meetingclient.app.Application

/**
 * Hands the media notification's buttons (and its dismissal) to the media session's callback.
 */
class PlatformMediaSessionNotificationActionReceiver : BroadcastReceiver() {
    companion object {
        private const val EXTRA_ACTION = "action"

        /**
         * One pending intent for each PlaybackStateCompat action, told apart by its request code.
         */
        fun getLaunchPendingIntent(action: Long): PendingIntent {
            val context = Application.getInstance()
            val intent = Intent(context, PlatformMediaSessionNotificationActionReceiver::class.java)
            intent.putExtra(EXTRA_ACTION, action)
            // Distinct action flags give distinct request codes, so FLAG_UPDATE_CURRENT does not
            // overwrite one button's extra with another's.
            return PendingIntent.getBroadcast(context, action.toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // With no session owner the tap is dropped. A missing extra reads as 0 and matches no
        // branch, and unlisted actions are ignored too.
        val callback = PlatformMediaSessionController.callback ?: return
        when (intent.getLongExtra(EXTRA_ACTION, 0L)) {
            PlaybackStateCompat.ACTION_REWIND -> callback.onRewind()
            PlaybackStateCompat.ACTION_STOP -> callback.onStop()
            PlaybackStateCompat.ACTION_PAUSE -> callback.onPause()
            PlaybackStateCompat.ACTION_PLAY -> callback.onPlay()
            PlaybackStateCompat.ACTION_FAST_FORWARD -> callback.onFastForward()
        }
    }
}

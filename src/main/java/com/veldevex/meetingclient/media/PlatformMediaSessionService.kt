/*
 * Keeps a foreground service running with a media notification while the shared media session is
 * playing, and stops it otherwise. update() decides from outside whether the service should run.
 * Each start re-enters onStartCommand, which rebuilds the notification from the session's metadata
 * and playback state. It then either stays in the foreground or arms a one-minute inactivity
 * timer. The timer runnable, onStartCommand and onDestroy share the handler and the
 * isStopScheduled flag, so at most one stop is pending, and it is cancelled when playback resumes
 * or the service is destroyed.
 */
package com.veldevex.meetingclient.media

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.veldevex.meetingclient.R
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.config.BuildConfiguration
import com.veldevex.meetingclient.ui.activities.LaunchActivity
import com.telvovia.commonlib.utils.ResourcesUtils
import com.telvovia.commonlib.utils.ServiceUtils
import com.telvovia.commonlib.utils.Uuid
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState

class PlatformMediaSessionService : Service() {
    companion object {
        /**
         * Derived from the class name, so the same id is passed to every enableForegroundMode
         * call.
         */
        private val NOTIFICATION_ID = PlatformMediaSessionService::class.java.name.hashCode()
        /**
         * In milliseconds: a paused or sessionless service stops itself 60 seconds after the timer
         * is armed.
         */
        private const val INACTIVITY_TIMER_INTERVAL = 60000L

        private val launchIntent: Intent
            get() {
                return Intent(Application.getInstance(), PlatformMediaSessionService::class.java)
            }

        private fun start() {
            com.telvovia.commonlib.application.Application.Services.startService(launchIntent)
        }

        private fun stop() {
            com.telvovia.commonlib.application.Application.Services.stopService(launchIntent)
        }

        /**
         * Having no session, an active car UI or a connected cast session each stop the service;
         * otherwise it is started, which runs onStartCommand again to refresh the notification.
         */
        fun update() {
            val mediaSession = PlatformMediaSessionController.getMediaSession()
            if (mediaSession == null ||
                Application.getInstance().isCarUiModeActive ||
                CastContext.getSharedInstance(Application.getInstance()).castState == CastState.CONNECTED) {
                stop()
            } else {
                start()
            }
        }
    }

    /**
     * Set from postDelayed's result, so it stays false if the runnable could not be posted.
     */
    private var isStopScheduled = false
    private val handler = Handler()

    /**
     * Clears the flag first so a later start can arm a new timer, then stops the service through
     * the companion.
     */
    private val inactivityTimerRunnable = Runnable {
        stopInactivityTimer()
        stop()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        ServiceUtils.disableForegroundMode(this, true)
        // Cancels any pending runnable so it cannot call stop() after the service is gone.
        stopInactivityTimer()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val mediaSession = PlatformMediaSessionController.getMediaSession()
        // Foreground mode is entered on every start, before the state is checked, even when a
        // branch below leaves it again at once.
        ServiceUtils.enableForegroundMode(this, NOTIFICATION_ID, createNotification())
        if (mediaSession == null) {
            ServiceUtils.disableForegroundMode(this, true)
            startInactivityTimer()
        } else if (mediaSession.playbackState?.state == PlaybackStateCompat.STATE_PLAYING) {
            stopInactivityTimer()
        } else {
            ServiceUtils.disableForegroundMode(this, false)
            startInactivityTimer()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    //
    // Time helpers
    //

    private fun startInactivityTimer() {
        // The guard keeps the first deadline: if a second non-playing start comes 30 s after the
        // first, the stop still fires at 60 s, not 90 s.
        if (!isStopScheduled) {
            isStopScheduled = handler.postDelayed(inactivityTimerRunnable, INACTIVITY_TIMER_INTERVAL)
        }
    }

    private fun stopInactivityTimer() {
        isStopScheduled = false
        handler.removeCallbacks(inactivityTimerRunnable)
    }

    //
    // Notification helpers
    //

    private fun createNotification(): Notification {
        val appName = BuildConfiguration.getAppName() ?: ""
        val defaultTitle = getString(R.string.notification_audio_session_title)
        val defaultText = getString(R.string.notification_audio_session_text, appName)

        val mediaSession = PlatformMediaSessionController.getMediaSession()
        val mediaMetadata = mediaSession?.metadata
        val mediaPlaybackState = mediaSession?.playbackState

        val builder = NotificationCompat.Builder(this, "primary_background_v1")

        val launchIntent = Intent(this, LaunchActivity::class.java)
        launchIntent.action = Intent.ACTION_MAIN
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // A missing session, state or metadata gives a plain notification with the default texts
        // and a launch intent, but no media buttons.
        if (mediaSession == null || mediaPlaybackState == null || mediaMetadata == null) {
            builder.setSmallIcon(R.drawable.ic_system_notification)
                .setTicker(defaultTitle)
                .setContentTitle(defaultTitle)
                .setContentText(defaultText)
                .setContentIntent(PendingIntent.getActivity(this, Uuid.genAbsIntUuid(), launchIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        } else {
            val actions = ArrayList<Long>()
            val compactActions = ArrayList<Int>()

            val title = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
            val text = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
            val artworkUri = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI)

            // TextUtils.isEmpty treats null and an empty string alike, so a missing title or
            // artist falls back to the default text.
            val titleText = if (!TextUtils.isEmpty(title)) title else defaultTitle
            val descriptionText = if (!TextUtils.isEmpty(text)) text else defaultText

            // Buttons are tried in this fixed order, and addAction keeps only those the playback
            // state supports, so this order is the order in which they are shown.
            addAction(mediaPlaybackState, actions, builder, this,
                PlaybackStateCompat.ACTION_REWIND,
                R.drawable.ic_system_notification_player_seek_backward,
                R.string.notification_audio_session_action_rewind)

            addAction(mediaPlaybackState, actions, builder, this,
                PlaybackStateCompat.ACTION_STOP,
                R.drawable.ic_system_notification_player_stop,
                R.string.notification_audio_session_action_stop)

            addAction(mediaPlaybackState, actions, builder, this,
                PlaybackStateCompat.ACTION_PAUSE,
                R.drawable.ic_system_notification_player_pause,
                R.string.notification_audio_session_action_pause)

            addAction(mediaPlaybackState, actions, builder, this,
                PlaybackStateCompat.ACTION_PLAY,
                R.drawable.ic_system_notification_player_play,
                R.string.notification_audio_session_action_play)

            addAction(mediaPlaybackState, actions, builder, this,
                PlaybackStateCompat.ACTION_FAST_FORWARD,
                R.drawable.ic_system_notification_player_seek_forward,
                R.string.notification_audio_session_action_fast_forward)

            // Stores positions within actions, not action codes: with REWIND, STOP and PLAY
            // supported, actions is [REWIND, STOP, PLAY] and compactActions becomes [1, 2].
            for (i in 0 until actions.count()) {
                when (actions[i]) {
                    PlaybackStateCompat.ACTION_STOP,
                    PlaybackStateCompat.ACTION_PLAY,
                    PlaybackStateCompat.ACTION_PAUSE ->
                        compactActions.add(i)
                }
            }

            // Swiping the notification away sends ACTION_STOP through the same receiver as the
            // buttons, and the session token ties the MediaStyle notification to the media
            // session.
            builder
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_system_notification)
                .setLargeIcon(ResourcesUtils.getBitmap(Application.getInstance(), R.mipmap.ic_launcher))
                .setContentTitle(titleText)
                .setContentText(descriptionText)
                .setShowWhen(false)
                .setAutoCancel(false)
                .setContentIntent(PendingIntent.getActivity(this, Uuid.genAbsIntUuid(), launchIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .setDeleteIntent(PlatformMediaSessionNotificationActionReceiver.getLaunchPendingIntent(PlaybackStateCompat.ACTION_STOP))
                .setStyle(
                    MediaStyle()
                        .setShowActionsInCompactView(*compactActions.toIntArray())
                        .setMediaSession(mediaSession.sessionToken)
                )
        }

        return builder.build()
    }

    private fun addAction(
        mediaPlaybackState: PlaybackStateCompat,
        actions: MutableList<Long>,
        builder: NotificationCompat.Builder,
        service: PlatformMediaSessionService,
        action: Long,
        iconResId: Int,
        titleResId: Int
    ) {
        // Tests the action's bit in the supported-action mask. Adding to actions and to the
        // builder together keeps each list index equal to the button index that compactActions
        // relies on.
        if (mediaPlaybackState.actions.and(action) != 0L) {
            actions.add(action)
            builder.addAction(
                iconResId,
                service.getString(titleResId),
                PlatformMediaSessionNotificationActionReceiver.getLaunchPendingIntent(action)
            )
        }
    }
}

/*
 * Keeps one media session for the whole process, shared by whichever callback last called
 * update(). update() creates the notification channel and an active session on its first call,
 * then stores the callback, metadata and playback state and calls
 * PlatformMediaSessionService.update(). release() ends the session only for the callback that
 * holds it. Cast state changes refresh the service as well, and the notification receiver
 * dispatches buttons through the public callback.
 */
package com.veldevex.meetingclient.media

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import com.veldevex.meetingclient.R
import com.veldevex.meetingclient.app.Application
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastStateListener

/**
 * The media session that PlatformMediaSessionService shows: its playback state's allowed actions
 * are the notification's buttons, and the callback receives them.
 */
object PlatformMediaSessionController {
    private const val TAG = "PlatformMediaSession"
    /**
     * Created with low importance, together with the first session.
     */
    private const val NOTIFICATION_CHANNEL = "primary_background_v1"

    private var mediaSession: MediaSessionCompat? = null

    /**
     * Receives the session's actions, from the platform and from the notification's buttons.
     */
    var callback: MediaSessionCompat.Callback? = null
        private set

    // A Cast connection takes the session's place, so the service follows the Cast state too
    private val castStateListener = CastStateListener { PlatformMediaSessionService.update() }

    /**
     * Runs when the object is first touched, so Cast state changes refresh the service from then
     * on.
     */
    init {
        CastContext.getSharedInstance(Application.getInstance()).addCastStateListener(castStateListener)
    }

    /**
     * The controller of the current session, null when there is none.
     */
    fun getMediaSession(): MediaControllerCompat? {
        return mediaSession?.controller
    }

    /**
     * Creates the session on the first call; state is a PlaybackStateCompat state and actions its
     * allowed PlaybackStateCompat actions, metadata the title, artist and art the notification
     * shows. The service is updated only when something changed; the callback's owner takes the
     * session over.
     */
    fun update(state: Int, actions: Long, callback: MediaSessionCompat.Callback,
            metadata: MediaMetadataCompat = MediaMetadataCompat.Builder().build()) {
        // A new session is made active at once and its controller has a playback state from the
        // first call on.
        var session = mediaSession
        if (session == null) {
            createNotificationChannel()
            session = MediaSessionCompat(Application.getInstance(), TAG)
            session.isActive = true
            mediaSession = session
        } else if (this.callback == callback && session.controller.playbackState.let { it.state == state && it.actions == actions }) {
            return
        }
        // The callback and playback state are stored before the service update, so the service
        // reads the new values.
        this.callback = callback
        session.setCallback(callback)
        session.setMetadata(metadata)
        // The position is reported as unknown and the speed as 1, so only the state and the
        // allowed actions carry meaning.
        session.setPlaybackState(PlaybackStateCompat.Builder()
            .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
            .setActions(actions)
            .build())
        PlatformMediaSessionService.update()
    }

    /**
     * Releases the session while the callback's owner holds it.
     */
    fun release(callback: MediaSessionCompat.Callback) {
        // A release from a callback that no longer owns the session does nothing. Example: A
        // updates, B updates, then A's release returns here and B keeps the session.
        val session = mediaSession?.takeIf { this.callback == callback } ?: return
        mediaSession = null
        this.callback = null
        session.release()
        // Called after the field is cleared, so the service sees that there is no session.
        PlatformMediaSessionService.update()
    }

    private fun createNotificationChannel() {
        val context = Application.getInstance()
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(NOTIFICATION_CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(context.getString(R.string.notification_channel_background))
                .build())
    }
}

/*
 * Builds a bit set of the meeting's live media from the voice, video and screen sharing
 * controllers and mirrors it into a platform media session. Each doUpdateState recomputes the bits
 * and then updates or releases the platform session. It reports a change when either the state or
 * the bits differ. The platform callbacks act on the meeting directly: stop ends it, and pause and
 * play toggle hold.
 */
package com.veldevex.meetingclient.session

import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.veldevex.meetingclient.media.PlatformMediaSessionController
import com.telvovia.meetingclient.jni.JniHoldController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniScreenSharingController
import com.telvovia.meetingclient.jni.JniVideoController
import com.telvovia.meetingclient.jni.JniVoiceController

/**
 * Which media the joined meeting carries for the client: its audio, video streams (or its own
 * camera) and a shared screen, as MEDIA_* flags. While it carries any, the meeting has a platform
 * media session: playing while active, paused on hold; stop leaves the meeting, pause and play
 * hold and resume it.
 */
abstract class MediaSessionController : SessionController() {

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1

        /**
         * The bits combine: active voice and camera sharing with no shared screen give 1 or 2 = 3.
         */
        const val MEDIA_AUDIO = 1
        const val MEDIA_VIDEO = 2
        const val MEDIA_SCREEN_SHARING = 4
    }

    var media: Int = 0
        private set

    private val platformMediaSessionCallback = object : MediaSessionCompat.Callback() {
        override fun onStop() = JniMeetingClient.Instance.stopMeetingAndDestroy()
        // toggleHold toggles only when the current hold state equals its argument. So pause acts
        // only while not on hold, and play only while on hold.
        override fun onPause() = toggleHold(false)
        override fun onPlay() = toggleHold(true)
    }

    override fun initialize() {
        super.initialize()
        addJniListeners(voice = true, video = true, screenSharing = true)
    }

    override fun destroy() {
        super.destroy()
        // Releases the platform session with the same callback it was updated with.
        PlatformMediaSessionController.release(platformMediaSessionCallback)
    }

    override fun doUpdateState(): Boolean {
        val media = withJniClient { jniClient ->
            var media = 0
            if (jniClient.jniVoiceController.state == JniVoiceController.STATE_ACTIVE) {
                media = media or MEDIA_AUDIO
            }
            if (jniClient.jniVideoController.streams != 0 ||
                    jniClient.jniVideoController.stateFlags and JniVideoController.FLAG_CAMERA_SHARING != 0) {
                media = media or MEDIA_VIDEO
            }
            if (jniClient.jniScreenSharingController.state == JniScreenSharingController.STATE_INBOUND ||
                    jniClient.jniScreenSharingController.state == JniScreenSharingController.STATE_OUTBOUND) {
                media = media or MEDIA_SCREEN_SHARING
            }
            media
        }
        updatePlatformMediaSession(media ?: 0)
        // The state is active whenever a client exists, even with no media. No actions are ever
        // offered.
        val changed = commitState(if (media != null) STATE_ACTIVE else STATE_INACTIVE, 0)
        // Reports a change when commitState did or when the media bits moved; for example, from 1
        // to 3 while the state stays active.
        if (!changed && (media ?: 0) == this.media) {
            return false
        }
        this.media = media ?: 0
        return true
    }

    private fun updatePlatformMediaSession(media: Int) {
        // With no media, including when there is no client, the platform session is released
        // instead of updated.
        if (media == 0) {
            PlatformMediaSessionController.release(platformMediaSessionCallback)
            return
        }
        val onHold = JniHoldController.getInstance().isOnHold
        // On hold, the session shows paused and offers play and stop; otherwise it shows playing
        // and offers pause and stop.
        PlatformMediaSessionController.update(
            if (onHold) PlaybackStateCompat.STATE_PAUSED else PlaybackStateCompat.STATE_PLAYING,
            PlaybackStateCompat.ACTION_STOP or if (onHold) PlaybackStateCompat.ACTION_PLAY else PlaybackStateCompat.ACTION_PAUSE,
            platformMediaSessionCallback)
    }

    private fun toggleHold(onHold: Boolean) {
        if (JniHoldController.getInstance().isOnHold == onHold) {
            JniHoldController.getInstance().toggleState()
        }
    }
}

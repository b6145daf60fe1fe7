package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniScreenSharingController
import com.telvovia.meetingclient.jni.JniVideoController
import com.telvovia.meetingclient.jni.JniVoiceController

/**
 * Which media the joined meeting carries for the client: its audio, video streams (or its own
 * camera) and a shared screen, as MEDIA_* flags.
 */
abstract class MediaSessionController : SessionController() {

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1

        const val MEDIA_AUDIO = 1
        const val MEDIA_VIDEO = 2
        const val MEDIA_SCREEN_SHARING = 4
    }

    var media: Int = 0
        private set

    override fun initialize() {
        super.initialize()
        addJniListeners(voice = true, video = true, screenSharing = true)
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
        val changed = commitState(if (media != null) STATE_ACTIVE else STATE_INACTIVE, 0)
        if (!changed && (media ?: 0) == this.media) {
            return false
        }
        this.media = media ?: 0
        return true
    }
}

/*
 * Decides which remote media the cast presentation should show as primary and which as secondary,
 * choosing between an inbound screen share and remote video, and notifies weakly held listeners
 * when that pair changes. The singleton registers with the meeting client in init and calls update
 * on every client, session, screen sharing and video event. update applies one extra rule,
 * switching the preference back to screen sharing when a share first appears, and then calls
 * doUpdate. doUpdate recomputes the pair with getActiveMedia and notifies listeners only if the
 * pair differs. Changing preferredMedia, either through togglePreferredMedia or on client
 * creation, also calls doUpdate.
 */
package com.veldevex.meetingclient.cast

import com.telvovia.commonlib.utils.Listeners
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniScreenSharingController
import com.telvovia.meetingclient.jni.JniSessionController
import com.telvovia.meetingclient.jni.JniVideoController

import java.lang.ref.WeakReference

object CastPresentationMedia {
    /**
     * The values are separate bits, so getActiveMedia can combine them with or and test them with
     * and, while primaryMedia and secondaryMedia each hold one value or MEDIA_NONE.
     */
    const val MEDIA_NONE            = 0
    const val MEDIA_SCREEN_SHARING  = 2
    const val MEDIA_VIDEO           = 4

    var primaryMedia: Int = MEDIA_NONE
        private set
    var secondaryMedia: Int = MEDIA_NONE
        private set
    /**
     * Callbacks are kept behind WeakReference, so a lambda that nothing else holds can be
     * collected; doUpdate then skips it through the null-safe get.
     */
    private val listeners = Listeners<WeakReference<(primary: Int, secondary: Int) -> Unit>>()

    /**
     * The setter calls doUpdate only on a real change. update may set this and then call doUpdate
     * again, but the second call finds the pair unchanged and does not notify twice.
     */
    private var preferredMedia: Int = MEDIA_SCREEN_SHARING
        set(value) { if (field != value) { field = value; doUpdate() } }

    val isMediaAvailable: Boolean
        get() = primaryMedia != MEDIA_NONE || secondaryMedia != MEDIA_NONE

    fun addListener(listener: (primary: Int, secondary: Int) -> Unit) {
        Listeners.addWeakListener(listener, listeners)
    }

    fun removeListener(listener: (primary: Int, secondary: Int) -> Unit) {
        Listeners.removeWeakListener(listener, listeners)
    }

    /**
     * Any value other than screen sharing, including MEDIA_NONE, switches to screen sharing.
     */
    fun togglePreferredMedia() {
        preferredMedia = when (preferredMedia) {
            MEDIA_SCREEN_SHARING -> MEDIA_VIDEO
            else -> MEDIA_SCREEN_SHARING
        }
    }

    private fun update() {
        val oldPrimary = primaryMedia
        val oldSecondary = secondaryMedia
        val pair = getActiveMedia()
        val newPrimary = pair.first
        val newSecondary = pair.second

        // prefer screen sharing as soon as it appears
        if (oldPrimary != MEDIA_SCREEN_SHARING && oldSecondary != MEDIA_SCREEN_SHARING) {
            if (newPrimary == MEDIA_SCREEN_SHARING || newSecondary == MEDIA_SCREEN_SHARING) {
                preferredMedia = MEDIA_SCREEN_SHARING
            }
        }

        // Called even when the preference stays the same, because the event may still have changed
        // which media are active.
        doUpdate()
    }

    private fun doUpdate() {
        val pair = getActiveMedia()
        val newPrimary = pair.first
        val newSecondary = pair.second
        if (primaryMedia != newPrimary || secondaryMedia != newSecondary) {
            primaryMedia = newPrimary
            secondaryMedia = newSecondary
            listeners.forEach { it?.get()?.invoke(primaryMedia, secondaryMedia) }
        }
    }

    /**
     * Returns (primary, secondary). For example, with an inbound share and a qualifying remote
     * stream, active is 2 or 4 = 6. A preference of MEDIA_VIDEO gives primary 4, and 6 and not 4
     * leaves 2, so secondary is screen sharing. A share alone gives (2, MEDIA_NONE).
     */
    private fun getActiveMedia(): Pair<Int, Int> {
        var primary = MEDIA_NONE
        var secondary = MEDIA_NONE

        // The lookup gives null when no client is in the active state, and both slots then stay
        // MEDIA_NONE.
        val client = JniMeetingClient.Instance.get(JniMeetingClient.STATE_ACTIVE)
        when (client) {
            null -> {
                primary = MEDIA_NONE
                secondary = MEDIA_NONE
            }
            else -> {
                var active = MEDIA_NONE
                var available = MEDIA_NONE

                if (client.jniScreenSharingController.state == JniScreenSharingController.STATE_INBOUND) {
                    active = active or MEDIA_SCREEN_SHARING
                    available = available or MEDIA_SCREEN_SHARING
                }

                if (client.jniVideoController.state == JniVideoController.STATE_ACTIVE) {
                    val controller = client.jniVideoController
                    // Checks the six stream values in turn and stops at the first that qualifies,
                    // so one qualifying stream is enough to mark video.
                    if (checkStream(controller, client, 1) ||
                        checkStream(controller, client, 2) ||
                        checkStream(controller, client, 4) ||
                        checkStream(controller, client, 8) ||
                        checkStream(controller, client, 16) ||
                        checkStream(controller, client, 32)) {
                        active = active or MEDIA_VIDEO
                        available = available or MEDIA_VIDEO
                    }
                }

                // The stored preference wins if it is active; otherwise screen sharing is picked
                // before video.
                var preferred = when {
                    (active and preferredMedia) != MEDIA_NONE -> preferredMedia
                    (active and MEDIA_SCREEN_SHARING) != MEDIA_NONE -> MEDIA_SCREEN_SHARING
                    (active and MEDIA_VIDEO) != MEDIA_NONE -> MEDIA_VIDEO
                    (available and MEDIA_SCREEN_SHARING) != MEDIA_NONE -> MEDIA_SCREEN_SHARING
                    (available and MEDIA_VIDEO) != MEDIA_NONE -> MEDIA_VIDEO
                    else -> MEDIA_NONE
                }

                if (preferred != MEDIA_NONE) {
                    // The secondary slot takes whatever available medium is not the primary,
                    // checking screen sharing first.
                    val media = available and preferred.inv()
                    if ((media and MEDIA_SCREEN_SHARING) != MEDIA_NONE) {
                        secondary = MEDIA_SCREEN_SHARING
                    } else if ((media and MEDIA_VIDEO) != MEDIA_NONE) {
                        secondary = MEDIA_VIDEO
                    }
                    primary = preferred
                }
            }
        }

        return Pair(primary, secondary)
    }

    /**
     * A stream counts only if it is available, identified and tied to a session other than this
     * client's own, so the local user's own stream is left out.
     */
    private fun checkStream(controller: JniVideoController, client: JniMeetingClient, stream: Int): Boolean {
        return controller.isStreamAvailable(stream)
                && controller.isStreamIdentified(stream)
                && controller.getStreamSessionId(stream) != client.jniSessionController.clientSessionId
    }

    private val jniMeetingClientListener = object: JniMeetingClient.InstanceListenerImpl() {
        override fun onJniMeetingClientCreated(jniClient: JniMeetingClient) {
            // A new client starts from the default preference; the setter may already notify here
            // before update runs.
            preferredMedia = MEDIA_SCREEN_SHARING
            update()
        }

        override fun onJniMeetingClientDestroyed() {
            update()
        }

        override fun onStateChanged(jniClient: JniMeetingClient, state: Int, flags: Int) {
            update()
        }
    }

    private val jniSessionControllerListener = object: JniSessionController.ListenerImpl() {
        override fun onSessionEstablished(sessionId: Long) {
            update()
        }
    }

    private val jniScreenSharingControllerListener = object: JniScreenSharingController.ListenerImpl() {
        override fun onStateChanged(state: Int, flags: Int) {
            update()
        }
    }

    private val jniVideoControllerListener = object: JniVideoController.ListenerImpl() {
        override fun onStateChanged(state: Int, flags: Int) {
            update()
        }

        override fun onStreamsUpdated(accessibleStreams: Int, availableStreams: Int) {
            update()
        }

        override fun onStreamSessionsUpdated() {
            update()
        }
    }

    /**
     * Runs on first access of the object. The final update makes the initial pair match the
     * client's current state instead of both being MEDIA_NONE.
     */
    init {
        JniMeetingClient.Instance.addListener(jniMeetingClientListener)
        JniMeetingClient.Instance.addSessionControllerListener(jniSessionControllerListener)
        JniMeetingClient.Instance.addScreenSharingControllerListener(jniScreenSharingControllerListener)
        JniMeetingClient.Instance.addVideoControllerListener(jniVideoControllerListener)
        update()
    }
}

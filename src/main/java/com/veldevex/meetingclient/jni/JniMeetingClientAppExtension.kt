/*
 * Hooks into the meeting client's lifecycle to apply two policies: switching the audio route from
 * earpiece to speaker, and leaving the meeting by itself. initialize registers one client
 * listener. When a client is created, the shared flags are reset and listeners for session, voice,
 * screen sharing, video, app and screen capture are added. Destroying the client removes those
 * listeners. Nearly every event ends in updateIdleTimer, which posts or cancels one delayed
 * runnable on a single Handler. Speaker switching goes through autoActivateSpeaker, gated by flags
 * that the disallow calls clear until the next client is created or destroyed.
 */
package com.veldevex.meetingclient.jni

import android.app.Activity
import android.os.Handler

import com.veldevex.meetingclient.capture.ScreenCaptureService
import com.veldevex.meetingclient.session.SessionController
import com.telvovia.commonlib.application.Application
import com.telvovia.commonlib.media.AudioRouter
import com.telvovia.commonlib.screencapture.ScreenCaptureController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniScreenSharingController
import com.telvovia.meetingclient.jni.JniSessionController
import com.telvovia.meetingclient.jni.JniVideoController
import com.telvovia.meetingclient.jni.JniVoiceController

object JniMeetingClientAppExtension {

    /**
     * Length of the window, in milliseconds, after a session join during which the speaker may be
     * switched on by itself (10 000 ms).
     */
    private const val AUTO_ACTIVATE_SPEAKER_ON_JOIN_TIMEOUT = (1000 * 10)
    /**
     * How long the meeting must stay idle before it is left: 30 000 ms.
     */
    private const val IDLE_TIMEOUT = (1000 * 30)

    private const val FEATURE_SCREEN_SHARING_ANNOTATION = false

    /**
     * The no-argument Handler is bound to the looper of the thread that first touches this object,
     * so every idle post and removal runs there.
     */
    private val handler = Handler()
    /**
     * Stays 0 until a session is joined. With 0, the time difference in autoActivateSpeakerOnJoin
     * is the current epoch time, far above 10 000, so the join window cannot open before a join.
     */
    private var clientJoinTime: Long = 0L
    private var speakerAutoActivationAllowed: Boolean = false
    private var speakerAutoActivationOnJoinAllowed: Boolean = false
    private val jniMeetingClientListener =
            object : JniMeetingClient.InstanceListenerImpl() {
                // Per-meeting state is reset before the listeners are added, so the first
                // callbacks from the new client compare against zeros, not the previous meeting's
                // values.
                override fun onJniMeetingClientCreated(jniClient: JniMeetingClient) {
                    clientJoinTime = 0L
                    speakerAutoActivationAllowed = true
                    speakerAutoActivationOnJoinAllowed = true
                    jniScreenSharingControllerListener.reset()
                    jniVideoControllerListener.reset()
                    JniMeetingClient.Instance.addSessionControllerListener(jniSessionControllerListener)
                    JniMeetingClient.Instance.addVoiceControllerListener(jniVoiceControllerListener)
                    JniMeetingClient.Instance.addScreenSharingControllerListener(jniScreenSharingControllerListener)
                    JniMeetingClient.Instance.addVideoControllerListener(jniVideoControllerListener)
                    com.veldevex.meetingclient.app.Application.instance.addListener(applicationListener)
                    ScreenCaptureController.getInstance().addListener(screenCaptureControllerListener)
                    updateIdleTimer()
                }

                // Shared flags are reset here too, so a disallow call made during one meeting does
                // not carry into the next.
                override fun onJniMeetingClientDestroyed() {
                    clientJoinTime = 0L
                    speakerAutoActivationAllowed = true
                    speakerAutoActivationOnJoinAllowed = true
                    // The screen capture belongs to the meeting: it ends with it, which stops its
                    // service, and the next meeting's sharing asks the user again.
                    ScreenCaptureController.getInstance().state = ScreenCaptureController.STATE_IDLE
                    JniMeetingClient.Instance.removeSessionControllerListener(jniSessionControllerListener)
                    JniMeetingClient.Instance.removeVoiceControllerListener(jniVoiceControllerListener)
                    JniMeetingClient.Instance.removeScreenSharingControllerListener(jniScreenSharingControllerListener)
                    JniMeetingClient.Instance.removeVideoControllerListener(jniVideoControllerListener)
                    com.veldevex.meetingclient.app.Application.instance.removeListener(applicationListener)
                    ScreenCaptureController.getInstance().removeListener(screenCaptureControllerListener)
                    // If the client lookup no longer finds a client, the idle check returns false
                    // and any pending idle runnable is cancelled.
                    updateIdleTimer()
                }

                // Any client state change re-checks the join-window speaker rule and the
                // annotation notification.
                override fun onStateChanged(jniClient: JniMeetingClient?, state: Int, flags: Int) {
                    autoActivateSpeakerOnJoin()
                    updateScreenSharingAnnotationNotification()
                }

                override fun onTelephonyAudioMediaRequested(jniClient: JniMeetingClient) {
                }
            }

    private val jniSessionControllerListener = object: JniSessionController.ListenerImpl() {
        override fun onSessionJoined() {
            // Starts the join window that autoActivateSpeakerOnJoin measures against.
            clientJoinTime = System.currentTimeMillis()
            autoActivateSpeakerOnJoin()
        }
    }

    private val jniVoiceControllerListener = object: JniVoiceController.ListenerImpl() {
        // Last seen bundled state; only a change between bundled and not bundled triggers the
        // leave check.
        var isVoiceCallBundled = false

        override fun onStateChanged(state: Int, flags: Int) {
            // This local shadows the field, so the field is always reached through this.
            val isVoiceCallBundled = state == JniVoiceController.STATE_BUNDLED

            if (this.isVoiceCallBundled != isVoiceCallBundled) {
                this.isVoiceCallBundled = isVoiceCallBundled
                if (!this.isVoiceCallBundled) {
                    // Leave the meeting when the bundled voice call ends and fewer than two attendees remain
                    val jniClient = JniMeetingClient.Instance.get(-1)
                    val count = if (jniClient != null) {
                        val attendees = jniClient.jniAttendeeController.attendees
                        // Service attendees are not counted. Example: 3 attendees, 2 of them
                        // service attendees, gives 1, which is below 2, so the meeting is left.
                        attendees.count - attendees.serviceAttendeesCount
                    } else {
                        0
                    }
                    if (count < 2) {
                        JniMeetingClient.Instance.leaveMeetingAndDestroy(JniMeetingClient.SessionCloseReason(JniMeetingClient.SessionCloseReason.REASON_CLIENT))
                        // Returning here skips updateIdleTimer, because the meeting is already
                        // being left and destroyed.
                        return
                    }
                }
            }
            updateIdleTimer()
        }
    }

    private val jniScreenSharingControllerListener = object: JniScreenSharingController.ListenerImpl() {
        // Last state and flags received. reset() zeroes them when a client is created.
        var state = 0
        var flags = 0
        var presenter = false

        fun reset() {
            state = 0
            flags = 0
            presenter = false
        }

        override fun onStateChanged(state: Int, flags: Int) {
            updateIdleTimer()
            // Repeated callbacks with the same state and flags do nothing beyond the idle check.
            if (this.state != state || this.flags != flags) {
                this.state = state
                this.flags = flags
                val presenter = this.state == JniScreenSharingController.STATE_OUTBOUND
                if (this.presenter != presenter) {
                    this.presenter = presenter
                    // Starting to present forces the speaker without the join window. Stopping
                    // falls back to the join-window rule.
                    if (this.presenter) {
                        JniMeetingClientAppExtension.autoActivateSpeaker()
                    } else {
                        JniMeetingClientAppExtension.autoActivateSpeakerOnJoin()
                    }
                }
            }
        }
    }

    private val jniVideoControllerListener = object: JniVideoController.ListenerImpl() {
        var state = 0
        var flags = 0
        var presenter = false

        fun reset() {
            state = 0
            flags = 0
            presenter = false
        }

        override fun onStateChanged(state: Int, flags: Int) {
            updateIdleTimer()
            if (this.state != state || this.flags != flags) {
                this.state = state
                this.flags = flags
                // Presenting video needs both the active state and the presenter flag bit; either
                // one alone counts as not presenting.
                val presenter = this.state == JniVideoController.STATE_ACTIVE && (this.flags and JniVideoController.FLAG_PRESENTER) != 0
                if (this.presenter != presenter) {
                    this.presenter = presenter
                    if (this.presenter) {
                        JniMeetingClientAppExtension.autoActivateSpeaker()
                    } else {
                        JniMeetingClientAppExtension.autoActivateSpeakerOnJoin()
                    }
                }
            }
        }
    }

    private val applicationListener = object: Application.ListenerImpl() {
        // Any activity lifecycle event re-evaluates whether the annotation notification should
        // show.
        override fun onActivityLifecycleEvent(activity: Activity, event: Int) {
            updateScreenSharingAnnotationNotification()
        }

        // Moving to the foreground always makes the idle check false, so the pending timer is
        // cancelled.
        override fun onAppMovedToForeground() {
            updateIdleTimer()
        }

        override fun onAppMovedToBackground() {
            updateIdleTimer()
        }
    }

    /**
     * A capture state change refreshes the capture service and the annotation notification.
     */
    private val screenCaptureControllerListener = ScreenCaptureController.Listener { state ->
        ScreenCaptureService.update()
        updateScreenSharingAnnotationNotification()
    }

    /**
     * True while idleRunnable is posted. It keeps repeated idle events from posting again, so the
     * 30 s count is not restarted.
     */
    private var isIdleTimerScheduled = false

    private val idleRunnable = Runnable {
        // Cleared first so that the updateIdleTimer call below can post a new run.
        isIdleTimerScheduled = false
        if (isMeetingInIdleState()) {
            JniMeetingClient.Instance.leaveMeetingAndDestroy(JniMeetingClient.SessionCloseReason(JniMeetingClient.SessionCloseReason.REASON_BACKGROUND_TIMEOUT))
        } else {
            // Not idle any more, so this call cancels rather than reschedules.
            updateIdleTimer()
        }
    }

    fun initialize() {
        // Every other listener is attached only from the creation callback delivered to this
        // listener.
        JniMeetingClient.Instance.addListener(jniMeetingClientListener)
    }

    fun disallowSpeakerAutoActivation() {
        // Stays false until the next client is created or destroyed.
        speakerAutoActivationAllowed = false
    }

    fun disallowSpeakerAutoActivationOnJoin() {
        speakerAutoActivationOnJoinAllowed = false
    }

    /**
     * Idle means a client exists, the app is in the background, and there is no active or bundled
     * voice, no outbound screen share and no presented video. The first reason found returns
     * false.
     */
    private fun isMeetingInIdleState(): Boolean {
        val jniClient = JniMeetingClient.Instance.get(-1)
                ?: return false

        if (com.veldevex.meetingclient.app.Application.instance.isInForeground) {
            return false
        }

        if (jniClient.jniVoiceController.state == JniVoiceController.STATE_ACTIVE
                || jniClient.jniVoiceController.state == JniVoiceController.STATE_BUNDLED) {
            return false
        }

        if ((jniClient.jniScreenSharingController.state == JniScreenSharingController.STATE_OUTBOUND)) {
            return false
        }

        if ((jniClient.jniVideoController.state == JniVideoController.STATE_ACTIVE && (jniClient.jniVideoController.stateFlags and JniVideoController.FLAG_PRESENTER) != 0)) {
            return false
        }

        return true
    }

    private fun updateIdleTimer() {
        if (isMeetingInIdleState()) {
            // postDelayed returns false if the post fails, which leaves the flag false. Example:
            // the app goes to the background at t=0 with no voice, so the runnable fires at 30 s;
            // returning to the foreground at 10 s cancels it.
            isIdleTimerScheduled = isIdleTimerScheduled || handler.postDelayed(idleRunnable, IDLE_TIMEOUT.toLong())
        } else {
            isIdleTimerScheduled = false
            handler.removeCallbacks(idleRunnable)
        }
    }

    private fun updateScreenSharingAnnotationNotification() {
        // Only a client in a joined state is considered; without one the notification is hidden.
        val jniClient = JniMeetingClient.Instance.get(SessionController.JOINED_CLIENT_STATES)
        if (jniClient != null) {
            val screenSharingController = jniClient.jniScreenSharingController
            val state = screenSharingController.state
            val flags = screenSharingController.stateFlags
            val captureState = ScreenCaptureController.getInstance().state
            // Shown only while presenting the screen, capturing, and not paused. Any other
            // combination hides it.
            if (state == JniScreenSharingController.STATE_OUTBOUND
                    && (captureState == ScreenCaptureController.STATE_CAPTURING)
                    && (flags and JniScreenSharingController.FLAG_PAUSED) == 0) {
                showScreenSharingAnnotationNotification()
            } else {
                hideScreenSharingAnnotationNotification()
            }
        } else {
            hideScreenSharingAnnotationNotification()
        }
    }

    private fun autoActivateSpeaker() {
        // Only the earpiece route is switched; every other route is left as it is.
        if (speakerAutoActivationAllowed && AudioRouter.getInstance().route == AudioRouter.ROUTE_EARPIECE) {
            AudioRouter.getInstance().activateSpeaker()
        }
    }

    private fun autoActivateSpeakerOnJoin() {
        // Example: with a join at T, an event at T+4 000 gives 4 000 < 10 000 and qualifies, but
        // an event at T+12 000 does not.
        val timediff = System.currentTimeMillis() - clientJoinTime
        if (timediff < AUTO_ACTIVATE_SPEAKER_ON_JOIN_TIMEOUT && speakerAutoActivationOnJoinAllowed) {
            val jniClient = JniMeetingClient.Instance.get(JniMeetingClient.STATE_ACTIVE)
            // The client must be active and either receiving a screen share or having video
            // active.
            if (jniClient != null && (jniClient.jniScreenSharingController.state == JniScreenSharingController.STATE_INBOUND || jniClient.jniVideoController.state == JniVideoController.STATE_ACTIVE)) {
                autoActivateSpeaker()
            }
        }
    }

    private fun hideScreenSharingAnnotationNotification() {

    }

    private fun showScreenSharingAnnotationNotification() {

    }
}

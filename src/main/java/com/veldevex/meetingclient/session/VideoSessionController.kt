/*
 * Mirrors the native video controller's state into plain fields and turns integer action codes
 * back into native video calls. Native session, attendee and video events all post one runnable
 * through a TimedHandler (250, RUN_ALAP) that calls updateState. doUpdateState re-reads the state,
 * allowed actions, stream mask, per-stream attendees, lock status, feed flag and layout, and
 * stores them only when something differs. The stored action mask gates performAction, so an
 * action runs only if the latest update offered it. A non-secure stream lock gets a deadline, and
 * a runnable on the same handler unlocks the primary stream once it passes.
 */
package com.veldevex.meetingclient.session

import android.os.Handler
import com.telvovia.commonlib.kotlin.utils.TimedHandler
import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniSessionController
import com.telvovia.meetingclient.jni.JniVideoController
import com.telvovia.meetingclient.jni.model.Session

abstract class VideoSessionController : SessionController() {
    companion object {
        /**
         * These are this class's own state codes; doUpdateState maps the native connection and
         * video states onto them, with 0 as the fallback when no value can be read.
         */
        const val STATE_NOT_ENABLED = 4
        const val STATE_NOT_ALLOWED_BY_BRIDGE = 3
        const val STATE_NOT_ALLOWED_BY_SUBSCRIPTION = 2
        const val STATE_ACTIVE = 1
        const val STATE_INACTIVE = 0

        /**
         * Each action is a distinct bit, so several can be offered at once in the _actions mask,
         * while performAction handles one bit at a time.
         */
        const val ACTION_LOCK_STREAM = 1 shl 0
        const val ACTION_UNLOCK_STREAM = 1 shl 1
        const val ACTION_SECURE_STREAM_LOCK = 1 shl 2
        const val ACTION_SHOW_ACTIVE_SPEAKER_VIEW = 1 shl 3
        const val ACTION_SHOW_GALLERY_VIEW = 1 shl 4
        const val ACTION_REWIND_SLOTS = 1 shl 5

        /**
         * Twenty seconds in milliseconds, added to the current time to form the auto-unlock
         * deadline.
         */
        const val STREAM_LOCK_TIMEOUT = 20 * 1000L
    }

    /**
     * Equality is the data-class field comparison that compareAttendees relies on, so any field
     * change on any stream counts as an update.
     */
    data class Attendee(
            val id: Long,
            val subscriptionId: String,
            val primaryIdentifier: String,
            val secondaryIdentifier: String,
            val audio: Int,
            val reaction: Int,
            val state: Int)

    /**
     * Each field is read by only some actions; when the field an action needs is null, that action
     * does nothing.
     */
    data class ActionParams(val stream: Int?, val pageSize: Int?, val delta: Int?)

    val streams: Int
        get() = _streams

    val attendees: Map<Int, Attendee?>
        get() = _attendees

    val streamLocked: Boolean
        get() = _streamLocked

    val streamLockTimeout: Long
        get() = _streamLockTimeout

    val isFeedEnabled: Boolean
        get() = _isFeedEnabled

    val viewLayout: Int
        get() = _viewLayout

    /**
     * These back the public read-only properties above and are replaced together only when
     * doUpdateState finds a change.
     */
    private var _streams = 0
    private var _attendees: Map<Int, Attendee?> = mapOf()
    private var _streamLocked = false
    private var _streamLockTimeout = 0L
    private var _isFeedEnabled = false
    private var _viewLayout = 1

    /**
     * Set by the lock actions and read by doUpdateState, where true forces the deadline to 0 so no
     * auto-unlock timer is scheduled.
     */
    private var secureStreamLock = false

    /**
     * Created without a looper argument, so it binds to the looper of the thread that constructs
     * the controller; both the timeout runnable and updateHandler post through it.
     */
    private var handler = Handler()
    private val updateHandler = TimedHandler(handler, 250, TimedHandler.Policy.RUN_ALAP)

    /**
     * Listeners are registered only after base initialization, and from then on every native event
     * can schedule an update.
     */
    override fun initialize() {
        super.initialize()
        JniMeetingClient.Instance.addSessionControllerListener(jniSessionControllerListener)
        JniMeetingClient.Instance.addAttendeeControllerListener(jniAttendeeControllerListener)
        JniMeetingClient.Instance.addVideoControllerListener(jniVideoControllerListener)
    }

    override fun destroy() {
        super.destroy()
        // Clears every pending callback on handler, which includes a scheduled auto-unlock and
        // posts made through updateHandler on the same handler.
        handler.removeCallbacksAndMessages(null)
        JniMeetingClient.Instance.removeSessionControllerListener(jniSessionControllerListener)
        JniMeetingClient.Instance.removeAttendeeControllerListener(jniAttendeeControllerListener)
        JniMeetingClient.Instance.removeVideoControllerListener(jniVideoControllerListener)
    }

    override fun doUpdateState(): Boolean {
        // Only keys listed in JniVideoController.STREAMS are compared, and a missing key reads as
        // null, so an absent entry equals a stream with no attendee.
        fun compareAttendees(left: Map<Int, Attendee?>, right: Map<Int, Attendee?>): Boolean {
            for (stream in JniVideoController.STREAMS) {
                val leftAttendee = left[stream]
                val rightAttendee = right[stream]
                if (leftAttendee != rightAttendee) {
                    return false
                }
            }
            return true
        }

        fun getAttendee(stream: Int): Attendee? {
            return withJniClient<Attendee?>({ jniClient ->
                val jniVideoController = jniClient.jniVideoController
                val jniAttendee = jniVideoController.getStreamAttendee(stream)
                val jniSession = jniVideoController.getStreamSession(stream)

                if ((jniAttendee != null) && (jniSession != null)) {
                    // A service session gets a placeholder with the real id, the label
                    // "Broadcaster" and zeroed audio, reaction and state, instead of serialized
                    // attendee details.
                    if (!jniSession.isService) {
                        return@withJniClient Attendee(jniAttendee.id,
                                AttendeesSessionController.Companion.AttendeeSerializer.getAttendeeSubscriptionId(jniAttendee),
                                jniAttendee.uiPrimaryIdentifier ?: "",
                                jniAttendee.uiSecondaryIdentifier ?: "",
                                AttendeesSessionController.Companion.AttendeeSerializer.getAttendeeAudio(jniAttendee),
                                AttendeesSessionController.Companion.AttendeeSerializer.getAttendeeReaction(jniAttendee),
                                AttendeesSessionController.Companion.AttendeeSerializer.getAttendeeState(jniAttendee))
                    } else {
                        return@withJniClient Attendee(jniAttendee.id,
                                "",
                                "Broadcaster",
                                "",
                                0,
                                0,
                                0)
                    }
                } else {
                    return@withJniClient null
                }
            })
        }

        val state = withJniClient<Int>(null, null, null, { jniClient ->
            val jniVideoController = jniClient.jniVideoController
            // Branch order matters: a disconnected session reports STATE_INACTIVE even when video
            // is disabled or not allowed, and any native state besides the two not-allowed ones
            // counts as active.
            when {
                !JniSessionController.isSessionConnected(jniClient.jniSessionController.state) -> {
                    STATE_INACTIVE
                }
                !jniVideoController.isEnabled -> {
                    STATE_NOT_ENABLED
                }
                (jniVideoController.state == JniVideoController.STATE_NOT_ALLOWED_BY_SUBSCRIPTION) -> {
                    STATE_NOT_ALLOWED_BY_SUBSCRIPTION
                }
                (jniVideoController.state == JniVideoController.STATE_NOT_ALLOWED_BY_BRIDGE) -> {
                    STATE_NOT_ALLOWED_BY_BRIDGE
                }
                else -> {
                    STATE_ACTIVE
                }
            }
        }) ?: STATE_INACTIVE

        // Example: a moderator with an active speaker available, gallery layout and an unlocked
        // primary stream gets 8 or 32 or 1 or 4 = 45. Once the stream is locked, only 2 (unlock)
        // is offered from the lock group.
        val actions = withJniClient<Int>({ jniClient ->
            var result = 0
            val jniVideoController = jniClient.jniVideoController
            if (jniVideoController.isActiveSpeakerAvailable) {
                if (jniVideoController.viewLayout != JniVideoController.VIEW_LAYOUT_ACTIVE_SPEAKER) {
                    result = result or ACTION_SHOW_ACTIVE_SPEAKER_VIEW or ACTION_REWIND_SLOTS
                } else {
                    result = result or ACTION_SHOW_GALLERY_VIEW
                }
            }
            if (jniVideoController.streamLockingEnabled) {
                result = result or if (jniVideoController.isStreamLocked(JniVideoController.STREAM_PRIMARY)) {
                    ACTION_UNLOCK_STREAM
                } else {
                    // Only moderators are offered the secure lock, which suppresses the
                    // auto-unlock deadline.
                    if (jniClient.jniAttendeeController.isUserModerator) {
                        ACTION_LOCK_STREAM or ACTION_SECURE_STREAM_LOCK
                    } else ACTION_LOCK_STREAM
                }
            }
            result
        }) ?: 0

        val streams = withJniClient<Int>({ jniClient ->
            jniClient.jniVideoController.streams
        }) ?: 0

        // Each STREAMS entry is tested as a bit against the streams mask; a clear bit maps to null
        // without asking the native side. If the outer lambda does not run, the map stays empty.
        val attendees = run {
            val map = mutableMapOf<Int, Attendee?>()
            withJniClient<Unit>({
                for (stream in JniVideoController.STREAMS) {
                    if ((streams and stream) != 0) {
                        map[stream] = getAttendee(stream)
                    } else {
                        map[stream] = null
                    }
                }
            })
            map.toMap()
        }

        // A lock is reported only while the state is active, so losing the connection reads as
        // unlocked and clears the deadline below.
        val streamLocked = withJniClient<Boolean>({ jniClient ->
            jniClient.jniVideoController.isStreamLocked(JniVideoController.STREAM_PRIMARY) &&
                    (state == STATE_ACTIVE)
        }) ?: false

        // Id of the attendee on stream 1 while the stream is locked
        val currentAttendeeId = if (_streamLocked) {
            _attendees[JniVideoController.STREAM_PRIMARY]?.id ?: 0L
        } else 0L
        // Using 0 both for unlocked and for no attendee means a lock, an unlock and an attendee
        // swap all show up as a changed id.
        val updatedAttendeeId = if (streamLocked) {
            attendees[JniVideoController.STREAM_PRIMARY]?.id ?: 0L
        } else 0L

        // Deadline for the automatic unlock. If the attendee on the locked stream changes, a fresh
        // 20 s deadline starts, or 0 if the stream is no longer locked. With the same attendee,
        // the deadline is kept. Under a secure lock it is always 0 and no timer runs.
        // Example: locking attendee 42 at t=1000 gives 21000. A later update with 42 keeps 21000.
        // A switch to 43 at t=5000 gives 25000.
        var streamLockTimeout =
                if (currentAttendeeId != updatedAttendeeId) {
                    if (streamLocked && !secureStreamLock) {
                        System.currentTimeMillis() + STREAM_LOCK_TIMEOUT
                    } else 0L
                } else if (!secureStreamLock) {
                    _streamLockTimeout
                } else 0L

        val isFeedEnabled = withJniClient<Boolean>(null, null, null, { jniClient ->
            jniClient.jniVideoController.isFeedEnabled
        }) ?: false

        val viewLayout = withJniClient<Int>(null, null, null, { jniClient ->
            jniClient.jniVideoController.viewLayout
        }) ?: 0

        // Every published field is part of the check, so a deadline change alone is enough to
        // store the new values and reschedule the timer.
        if ((state != _state) ||
                (actions != _actions) ||
                (streams != _streams) ||
                (streamLocked != _streamLocked) ||
                (streamLockTimeout != _streamLockTimeout) ||
                (isFeedEnabled != _isFeedEnabled) ||
                (viewLayout != _viewLayout) ||
                !compareAttendees(_attendees, attendees)) {

            _state = state
            _actions = actions
            _streams = streams
            _attendees = attendees
            _streamLocked = streamLocked
            _streamLockTimeout = streamLockTimeout
            _isFeedEnabled = isFeedEnabled
            _viewLayout = viewLayout

            // The old timer is always removed first, so at most one auto-unlock is pending. A
            // deadline already in the past is clamped to a zero delay: a 21000 deadline checked at
            // 25000 fires at once.
            if (streamLockTimeout > 0) {
                handler.removeCallbacks(streamLockTimeoutRunnable)
                handler.postDelayed(streamLockTimeoutRunnable,
                        Math.max(streamLockTimeout - System.currentTimeMillis(), 0L))
            } else {
                handler.removeCallbacks(streamLockTimeoutRunnable)
            }

            return true
        } else {
            return false
        }
    }

    /**
     * Always returns null. An action must be a bit currently set in _actions. A combined value can
     * pass that check but matches no branch, so it does nothing.
     */
    fun performAction(action: Int?, params: ActionParams?): Any? {
        if (action != null &&
                ((_actions and action) != 0)) {
            withJniClient<Unit>({ jniClient ->
                when (action) {
                    ACTION_LOCK_STREAM, ACTION_SECURE_STREAM_LOCK -> {
                        // Locks the primary stream unless params names another stream; without a
                        // session on that stream, neither the lock nor secureStreamLock changes.
                        val stream = params?.stream ?: JniVideoController.STREAM_PRIMARY
                        val jniSession = jniClient.jniVideoController.getStreamSession(stream)
                        if (jniSession != null) {
                            // secureStreamLock is set before the native lock call, so the update
                            // that follows the lock already sees the right flag and skips the
                            // deadline for a secure lock.
                            secureStreamLock = (action == ACTION_SECURE_STREAM_LOCK)
                            jniClient.jniVideoController.setStreamLock(stream, jniSession, 0, 0)
                        }
                    }
                    ACTION_UNLOCK_STREAM -> {
                        // Unlocking always targets the primary stream and ignores params.stream,
                        // and it clears the secure flag so a later ordinary lock gets a deadline
                        // again.
                        secureStreamLock = false
                        jniClient.jniVideoController.setStreamLock(
                                JniVideoController.STREAM_PRIMARY,
                                null,
                                0,
                                0)
                    }
                    ACTION_SHOW_ACTIVE_SPEAKER_VIEW -> {
                        handleActionShowActiveSpeakerView()
                    }
                    ACTION_SHOW_GALLERY_VIEW -> {
                        handleActionShowGalleryView(params)
                    }
                    ACTION_REWIND_SLOTS -> {
                        handleActionRewindSlots(params)
                    }
                }
            })
        }
        return null
    }

    internal fun handleActionShowActiveSpeakerView() {
        withJniClient<Unit>({ jniClient ->
            jniClient.jniVideoController.viewLayout = JniVideoController.VIEW_LAYOUT_ACTIVE_SPEAKER
        })
    }

    /**
     * The gallery switch is skipped entirely without a pageSize. Otherwise it changes the layout,
     * resets the slot offset with rewindSlots(0), then applies the page size, in that order.
     */
    internal fun handleActionShowGalleryView(params: ActionParams?) {
        val pageSize = params?.pageSize
        if (pageSize != null) {
            withJniClient<Unit>({ jniClient ->
                jniClient.jniVideoController.apply {
                    viewLayout = JniVideoController.VIEW_LAYOUT_GALLERY
                    rewindSlots(0)
                    setGalleryPageSize(pageSize)
                }
            })
        }
    }

    /**
     * The delta goes unchanged to the native rewindSlots; a null delta does nothing.
     */
    internal fun handleActionRewindSlots(params: ActionParams?) {
        val delta = params?.delta
        if (delta != null) {
            withJniClient<Unit>({ jniClient ->
                jniClient.jniVideoController.rewindSlots(delta)
            })
        }
    }

    /**
     * A newly established session may change every value read in doUpdateState, so it schedules a
     * full update.
     */
    private val jniSessionControllerListener = object : JniSessionController.ListenerImpl() {
        override fun onSessionEstablished(sessionId: Long) {
            updateHandler.post(updateStateRunnable)
        }
    }

    private val jniAttendeeControllerListener = object : JniAttendeeController.ListenerImpl() {
        override fun onAttendeeAction(session: Session, action: Int, actionFlags: Int) {
            // Only added, removed, updated and moved attendee actions schedule an update; other
            // action codes are ignored.
            when (action) {
                JniAttendeeController.ACTION_ADDED, JniAttendeeController.ACTION_REMOVED, JniAttendeeController.ACTION_UPDATED, JniAttendeeController.ACTION_MOVED -> {
                    updateHandler.post(updateStateRunnable)
                }
            }
        }
    }

    /**
     * Every video callback schedules the same full re-read; the callback arguments are not used,
     * because doUpdateState queries the native controller directly.
     */
    private val jniVideoControllerListener = object : JniVideoController.ListenerImpl() {
        override fun onStateChanged(state: Int, flags: Int) {
            updateHandler.post(updateStateRunnable)
        }

        override fun onStreamsUpdated(accessibleStreams: Int, availableStreams: Int) {
            updateHandler.post(updateStateRunnable)
        }

        override fun onStreamSessionsUpdated() {
            updateHandler.post(updateStateRunnable)
        }

        override fun onLockedSessionsUpdated() {
            updateHandler.post(updateStateRunnable)
        }

        override fun onViewLayoutChanged(enabled: Boolean) {
            updateHandler.post(updateStateRunnable)
        }
    }

    /**
     * Held in one field so that repeated posts through updateHandler pass the same runnable
     * instance.
     */
    private val updateStateRunnable = Runnable {
        updateState()
    }

    /**
     * It is scheduled only when the deadline is above zero, which doUpdateState never produces
     * under a secure lock. It releases the primary stream through the same native call as
     * ACTION_UNLOCK_STREAM, but leaves secureStreamLock untouched.
     */
    private val streamLockTimeoutRunnable = Runnable {
        withJniClient<Unit>({ jniClient ->
            jniClient.jniVideoController.setStreamLock(
                    JniVideoController.STREAM_PRIMARY,
                    null,
                    0,
                    0)
        })
    }
}

/*
 * Keeps a controller's state and allowed-action bits in step with the meeting engine. Engine
 * listeners call updateState, which has the subclass's doUpdateState reread the client through
 * withJniClient and commitState. onStateUpdated fires only when a value changed. initialize must
 * run first: it registers the client and session listeners and takes the first reading, and
 * subclasses add listeners for more engine parts with addJniListeners. destroy unregisters every
 * listener the class holds, and an action is accepted only when its bit is set in the committed
 * actions.
 */
package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniMeetingAttributes
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniScreenSharingController
import com.telvovia.meetingclient.jni.JniScreenSharingPromotionState
import com.telvovia.meetingclient.jni.JniSessionController
import com.telvovia.meetingclient.jni.JniVideoController
import com.telvovia.meetingclient.jni.JniVoiceController
import com.telvovia.meetingclient.jni.model.MeetingAttributes
import com.telvovia.meetingclient.jni.model.Session

/**
 * A block run on the meeting client.
 */
typealias JniClientBlock<T> = (JniMeetingClient) -> T

/**
 * The base of the session controllers: a state and the allowed actions, read from the meeting
 * client by doUpdateState and reported through onStateUpdated whenever they change.
 */
abstract class SessionController {

    /**
     * JOINED_CLIENT_STATES is the bitwise or of the two states, used as the mask in the default
     * withJniClient so that a block runs in either of them.
     */
    companion object {
        // A joined meeting: active or on hold
        const val JOINED_CLIENT_STATES = JniMeetingClient.STATE_ACTIVE or JniMeetingClient.STATE_ON_HOLD
    }

    val state: Int
        get() = _state

    /**
     * Actions are bit flags, so one value can allow several actions; a caller tests a bit with
     * and.
     */
    val actions: Int
        get() = _actions

    /**
     * Both start at 0, so a first reading of state 0 with actions 0 counts as no change, and
     * onStateUpdated is not called for it.
     */
    protected var _state = 0
    protected var _actions = 0

    /**
     * Every controller follows the client's life and its session's joining; the first state is
     * read at once, so the allowed actions are known before any engine event.
     */
    open fun initialize() {
        // Client creation, destruction and state changes all reread the state, so a controller set
        // up before any meeting catches up when one starts.
        JniMeetingClient.Instance.addListener(updateOnClient)
        JniMeetingClient.Instance.addSessionControllerListener(updateOnSession)
        updateState()
    }

    open fun destroy() {
        // Removes all seven listeners, including those that addJniListeners never added.
        removeJniListeners()
    }

    fun updateState() {
        // When doUpdateState reports no change, onStateUpdated is not called, so repeated engine
        // events for the same state reach subclasses only once.
        if (doUpdateState()) {
            onStateUpdated()
        }
    }

    /**
     * Rereads the state and returns true only when something changed.
     */
    protected abstract fun doUpdateState(): Boolean

    abstract fun onStateUpdated()

    /**
     * Stores state and actions, returning true when either changed.
     */
    protected fun commitState(state: Int, actions: Int): Boolean {
        // Example: with 2 and 1 committed, commitState(2, 1) returns false and keeps them, while
        // commitState(2, 0) stores both and returns true.
        if (_state == state && _actions == actions) {
            return false
        }
        _state = state
        _actions = actions
        return true
    }

    /**
     * Runs the block on a joined meeting (active or on hold, its session connected); null when
     * there is none.
     */
    protected fun <T> withJniClient(block: JniClientBlock<T>): T? {
        return withJniClient(JOINED_CLIENT_STATES, true, null, block)
    }

    /**
     * stateMask: the client states the block runs in, null for any; connected: whether the
     * session must be connected (true) or not (false), null for either.
     */
    protected fun <T> withJniClient(stateMask: Int?, connected: Boolean?, block: JniClientBlock<T>): T? {
        return withJniClient(stateMask, connected, null, block)
    }

    /**
     * As above, with the value returned when the block does not run.
     */
    protected fun <T> withJniClient(stateMask: Int?, connected: Boolean?, fallback: T?, block: JniClientBlock<T>): T? {
        // A null mask becomes -1, with every bit set, which stands for any client state; with no
        // client in the masked states the fallback is returned before connected is checked.
        val jniClient = JniMeetingClient.Instance.get(stateMask ?: -1) ?: return fallback
        // The connected flag is compared only when connected is given, and a mismatch either way
        // returns the fallback, so false requires a session that is not connected.
        if (connected != null &&
                JniSessionController.isSessionConnected(jniClient.jniSessionController.state) != connected) {
            return fallback
        }
        return block(jniClient)
    }

    /**
     * For a meeting-wide switch of the joined meeting: state 1 while it is on, else 0. A moderator
     * (when allowed) may turn it on while it is off and off while it is on.
     */
    protected fun updateFeatureState(feature: Int, onAction: Int, offAction: Int,
            allowed: (JniMeetingClient) -> Boolean = { true }): Boolean {
        // Outside a joined meeting with a connected session this reads false.
        val active = withJniClient { jniClient -> jniClient.jniSessionController.isFeatureActive(feature) } ?: false
        // Non-moderators get no actions, and a moderator gets offAction while the feature is on,
        // whatever allowed says. Example: a moderator with the feature off and allowed false gets
        // state 0 and actions 0.
        val actions = withJniClient { jniClient ->
            when {
                !jniClient.jniSessionController.isModerator -> 0
                active -> offAction
                allowed(jniClient) -> onAction
                else -> 0
            }
        } ?: 0
        return commitState(if (active) 1 else 0, actions)
    }

    protected fun performFeatureAction(action: Int?, feature: Int, onAction: Int, offAction: Int): Any? {
        // Runs only when the action's bit is among the committed actions and it is one of the two
        // given actions; onAction turns the feature on and offAction turns it off, while the
        // committed state stays as it is until a listener rereads it.
        if (action != null && action and _actions != 0 && (action == onAction || action == offAction)) {
            withJniClient { jniClient -> jniClient.jniSessionController.setFeatureActive(feature, action == onAction) }
        }
        return null
    }

    // Listeners that only reread the state
    private val updateOnClient = object : JniMeetingClient.InstanceListenerImpl() {
        override fun onJniMeetingClientCreated(jniClient: JniMeetingClient) = updateState()
        override fun onJniMeetingClientDestroyed() = updateState()
        override fun onStateChanged(jniClient: JniMeetingClient, state: Int, flags: Int) = updateState()
    }

    private val updateOnSession = object : JniSessionController.ListenerImpl() {
        override fun onSessionEstablished(sessionId: Long) = updateState()
        override fun onSessionJoined() = updateState()
        override fun onSessionFeaturesChanged(features: Int) = updateState()
    }

    /**
     * Held as fields so that addJniListeners and removeJniListeners pass the same instances.
     */
    private val updateOnAttendee = object : JniAttendeeController.ListenerImpl() {
        override fun onAttendeeAction(session: Session, action: Int, actionFlags: Int) = updateState()
    }

    private val updateOnVoice = object : JniVoiceController.ListenerImpl() {
        override fun onStateChanged(state: Int, flags: Int) = updateState()
    }

    private val updateOnVideo = object : JniVideoController.ListenerImpl() {
        override fun onStateChanged(state: Int, flags: Int) = updateState()
        override fun onStreamsUpdated(accessibleStreams: Int, availableStreams: Int) = updateState()
    }

    private val updateOnScreenSharing = object : JniScreenSharingController.ListenerImpl() {
        override fun onStateChanged(state: Int, flags: Int) = updateState()
        override fun onPromotionStateChanged(state: JniScreenSharingPromotionState) = updateState()
    }

    private val updateOnAttributes = object : JniMeetingAttributes.Listener {
        override fun onAttributeUpdated(attribute: MeetingAttributes.Attribute) = updateState()
    }

    /**
     * Rereads the state on the events of the named engine parts as well.
     */
    protected fun addJniListeners(attendees: Boolean = false, voice: Boolean = false,
            video: Boolean = false, screenSharing: Boolean = false, attributes: Boolean = false) {
        // Every flag defaults to false, so a caller names only the engine parts whose events
        // change its state.
        if (attendees) JniMeetingClient.Instance.addAttendeeControllerListener(updateOnAttendee)
        if (voice) JniMeetingClient.Instance.addVoiceControllerListener(updateOnVoice)
        if (video) JniMeetingClient.Instance.addVideoControllerListener(updateOnVideo)
        if (screenSharing) JniMeetingClient.Instance.addScreenSharingControllerListener(updateOnScreenSharing)
        if (attributes) JniMeetingClient.Instance.addMeetingAttributesListener(updateOnAttributes)
    }

    private fun removeJniListeners() {
        JniMeetingClient.Instance.removeListener(updateOnClient)
        JniMeetingClient.Instance.removeSessionControllerListener(updateOnSession)
        JniMeetingClient.Instance.removeAttendeeControllerListener(updateOnAttendee)
        JniMeetingClient.Instance.removeVoiceControllerListener(updateOnVoice)
        JniMeetingClient.Instance.removeVideoControllerListener(updateOnVideo)
        JniMeetingClient.Instance.removeScreenSharingControllerListener(updateOnScreenSharing)
        JniMeetingClient.Instance.removeMeetingAttributesListener(updateOnAttributes)
    }
}

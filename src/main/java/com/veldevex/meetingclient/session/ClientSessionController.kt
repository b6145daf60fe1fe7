/*
 * Connects the app's meeting UI to the native meeting client. It turns action requests and
 * app-level settings into native parameters and calls, and mirrors native session state into
 * read-only properties. Listeners are added in initialize and removed in destroy; they receive
 * client, session, attendee and permission callbacks. Most callbacks only call updateState, while
 * doUpdateState re-reads every value and reports whether any changed; the other callbacks forward
 * to abstract hooks that subclasses implement. performAction checks each request against the
 * current _actions bitmask before dispatching it, and an audio session start can wait in
 * pendingSessionParams until the permission callback resumes it.
 */
package com.veldevex.meetingclient.session

import android.Manifest
import android.os.Bundle
import android.os.SystemClock
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.jni.JniEnvironmentData
import com.veldevex.meetingclient.utils.Keyguard
import com.telvovia.commonlib.permissions.PermissionsController
import com.telvovia.commonlib.utils.Uuid
import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniHoldController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniMeetingParams
import com.telvovia.meetingclient.jni.JniSessionController
import com.telvovia.meetingclient.jni.model.MeetingAttributes
import com.telvovia.meetingclient.jni.model.MeetingSettings
import com.telvovia.meetingclient.jni.model.Session

/**
 * Subclasses supply the abstract hooks; initialize must run before callbacks arrive, and destroy
 * undoes its registrations.
 */
abstract class ClientSessionController : SessionController() {

    companion object {
        /**
         * Generated once per process so the permissions listener can tell this controller's
         * RECORD_AUDIO request apart from requests with other ids, which it ignores.
         */
        private val SESSION_PERMISSION_REQUEST_ID = Uuid.genAbsIntUuid()

        /**
         * Public state codes; doUpdateState stores whatever readState yields into _state, and
         * these constants name those values for callers.
         */
        const val STATE_INACTIVE = 0
        const val STATE_STARTING = 1
        const val STATE_IN_LOBBY = 2
        const val STATE_ACTIVE = 3
        const val STATE_ON_HOLD = 4

        /**
         * Set by doUpdateState while a client instance exists and no attendee has been added yet.
         */
        const val FLAG_WAITING_ATTENDEES = 1

        const val ROLE_UNKNOWN = 0
        const val ROLE_HOST = 1
        const val ROLE_COHOST = 2
        const val ROLE_PANELIST = 3
        const val ROLE_PARTICIPANT = 4

        /**
         * Action codes are single bits so that several can be ORed together in _actions, but
         * performAction dispatches only an exact single value. For example, 0x3 passes its gate
         * when either bit is allowed, matches no branch, and returns null.
         */
        const val ACTION_START_SESSION = 0x1
        const val ACTION_END_SESSION = 0x2
        const val ACTION_PROVIDE_PASSWORD = 0x4
        const val ACTION_REACT = 0x8
        const val ACTION_TOGGLE_HOLD = 0x10
        const val ACTION_REQUEST_DURATION = 0x20
        const val ACTION_REQUEST_ATTRIBUTES = 0x40
        const val ACTION_REQUEST_SETTINGS = 0x80
        const val ACTION_APPLY_ATTRIBUTES = 0x100
        const val ACTION_APPLY_SETTINGS = 0x200
        const val ACTION_REQUEST_TIME_LIMIT_DURATION = 0x400

        /**
         * Public product bits. The native side uses a different numbering, produced by
         * convertSettingProductsToInternal.
         */
        const val PRODUCT_ONE_NUMBER = 0x1
        const val PRODUCT_SCREEN_SHARING = 0x2
        const val PRODUCT_VIDEO = 0x4

        /**
         * The public SCO value is 0, but its internal value is 1; the two bluetooth converters
         * swap them.
         */
        const val SETTING_BLUETOOTH_PROFILE_SCO = 0
        const val SETTING_BLUETOOTH_PROFILE_A2DP = 1

        const val SETTING_CAMERA_QUALITY_LOW = 0
        const val SETTING_CAMERA_QUALITY_MEDIUM = 1
        const val SETTING_CAMERA_QUALITY_HIGH = 2

        const val SETTING_EC_DISABLED = 0
        const val SETTING_EC_NORMAL = 1
        const val SETTING_EC_AGGRESSIVE = 2

        /**
         * Values handed to onDisconnected, mapped from the native close reason in
         * onJniMeetingClientTerminated.
         */
        const val DISCONNECT_REASON_UNKNOWN = 0
        const val DISCONNECT_REASON_CLIENT = 1
        const val DISCONNECT_REASON_CLIENT_BACKGROUND_TIMEOUT = 2
        const val DISCONNECT_REASON_CLIENT_INTERNAL_ERROR = 3
        const val DISCONNECT_REASON_CLIENT_SESSION_TERMINATED = 4
        const val DISCONNECT_REASON_BRIDGE = 5

        /**
         * Modes passed to durationRequest; handleDurationRequest uses MEETING when the caller
         * gives none.
         */
        const val DURATION_COUNT_UP_MODE_SESSION = 0
        const val DURATION_COUNT_UP_MODE_MEETING = 1
        const val DURATION_COUNT_UP_MODE_CALL = 2

        // Internal media flags: 1 - screen sharing, 2 - video
        fun convertSettingMediaToInternal(screenSharing: Boolean, video: Boolean): Int {
            // Example: screenSharing = true and video = false gives 1; both true gives 3; both
            // false gives 0.
            var value = 0
            if (screenSharing) {
                value = 1 or value
            }
            if (video) {
                value = 2 or value
            }
            return value
        }

        // Internal product flags: 4 is always enabled, 1 - screen sharing, 2 - video, 8 - one number
        fun convertSettingProductsToInternal(products: Int): Int {
            // Starts at 4, so the result is never 0. Example: PRODUCT_SCREEN_SHARING or
            // PRODUCT_ONE_NUMBER (0x3) becomes 4 or 1 or 8 = 13.
            var value = 4
            if (products and PRODUCT_SCREEN_SHARING != 0) {
                value = 1 or value
            }
            if (products and PRODUCT_VIDEO != 0) {
                value = 2 or value
            }
            if (products and PRODUCT_ONE_NUMBER != 0) {
                value = 8 or value
            }
            return value
        }

        /**
         * Inverse of the mapping above, and it ignores internal bit 4. Example: 13 maps back to
         * PRODUCT_SCREEN_SHARING or PRODUCT_ONE_NUMBER = 3, so public values round-trip.
         */
        fun convertSettingProductsFromInternal(products: Int): Int {
            var value = 0
            if (products and 1 != 0) {
                value = value or PRODUCT_SCREEN_SHARING
            }
            if (products and 2 != 0) {
                value = value or PRODUCT_VIDEO
            }
            if (products and 8 != 0) {
                value = value or PRODUCT_ONE_NUMBER
            }
            return value
        }

        fun convertSettingCameraQualityToInternal(cameraQuality: Int): Int {
            // Public and internal camera codes coincide; any unknown input falls back to internal
            // 0 (low).
            return when (cameraQuality) {
                SETTING_CAMERA_QUALITY_LOW -> 0
                SETTING_CAMERA_QUALITY_MEDIUM -> 1
                SETTING_CAMERA_QUALITY_HIGH -> 2
                else -> 0
            }
        }

        fun convertSettingCameraQualityFromInternal(cameraQuality: Int): Int {
            // Unknown internal values read back as low quality.
            return when (cameraQuality) {
                0 -> SETTING_CAMERA_QUALITY_LOW
                1 -> SETTING_CAMERA_QUALITY_MEDIUM
                2 -> SETTING_CAMERA_QUALITY_HIGH
                else -> SETTING_CAMERA_QUALITY_LOW
            }
        }

        fun convertSettingVoiceEcToInternal(ec: Int): Int {
            // Unknown echo-cancellation values map to 0, the same as disabled.
            return when (ec) {
                SETTING_EC_DISABLED -> 0
                SETTING_EC_NORMAL -> 1
                SETTING_EC_AGGRESSIVE -> 2
                else -> 0
            }
        }

        fun convertSettingVoiceEcFromInternal(ec: Int): Int {
            // Unknown internal values read back as disabled.
            return when (ec) {
                0 -> SETTING_EC_DISABLED
                1 -> SETTING_EC_NORMAL
                2 -> SETTING_EC_AGGRESSIVE
                else -> SETTING_EC_DISABLED
            }
        }

        // Internal bluetooth profiles: 0 - A2DP, 1 - SCO
        fun convertSettingBluetoothProfileToInternal(bluetoothProfile: Int): Int {
            // Example: A2DP (public 1) becomes internal 0. Any unknown input is treated as SCO,
            // internal 1.
            return when (bluetoothProfile) {
                SETTING_BLUETOOTH_PROFILE_SCO -> 1
                SETTING_BLUETOOTH_PROFILE_A2DP -> 0
                else -> 1
            }
        }

        fun convertSettingBluetoothProfileFromInternal(bluetoothProfile: Int): Int {
            // Unknown internal values read back as SCO.
            return when (bluetoothProfile) {
                1 -> SETTING_BLUETOOTH_PROFILE_SCO
                0 -> SETTING_BLUETOOTH_PROFILE_A2DP
                else -> SETTING_BLUETOOTH_PROFILE_SCO
            }
        }
    }

    /**
     * Every field is nullable, and each handler reads only the fields its action needs. Nulls are
     * replaced where read with "", false, 0 or a named default, so a null ActionParams is accepted
     * everywhere in the handlers shown.
     */
    data class ActionParams(
            val appName: String?,
            val token: String?,
            val phoneNumber: String?,
            val callbackPhoneNumber: String?,
            val accessCode: String?,
            val pin: String?,
            val sbcUrl: String?,
            val gatewayUrl: String?,
            val chatEnabled: Boolean?,
            val audioRequired: Boolean?,
            val microphoneRequired: Boolean?,
            val cameraRequired: Boolean?,
            val phoneMode: Boolean?,
            val password: String?,
            val reaction: Int?,
            val durationCountUpMode: Int?,
            val attrShowAttendees: Boolean?,
            val attrAnnounceAttendeesCount: Boolean?,
            val attrEntryExitTones: Boolean?,
            val attrAskJobCode: Boolean?,
            val attrChat: Int?,
            val attrChatPolicy: Int?,
            val attrRecording: Int?,
            val attrLobby: Int?,
            val attrScreenSharing: Int?,
            val attrVideo: Int?,
            val attrStartWait: Int?,
            val attrStopWait: Int?,
            val attrSubConference: Int?,
            val settingAttendeeName: String?,
            val settingAttendeeEmail: String?,
            val settingProducts: Int?,
            val settingScreenSharing: Boolean?,
            val settingVideo: Boolean?,
            val settingCameraQuality: Int?,
            val settingNs: Boolean?,
            val settingAgc: Boolean?,
            val settingEc: Int?,
            val settingBluetoothProfile: Int?,
            val endMeeting: Boolean?,
            val virtualBackgroundType: Int?,
            val virtualBackgroundFile: String?,
            val virtualBackgroundAsset: Boolean?
    )

    /**
     * These snapshot properties are readable publicly but written only by doUpdateState. They hold
     * 0 or "" until the first update and again whenever the native values come back null.
     */
    var role: Int = 0
        private set
    var conferenceId: Long = 0L
        private set
    var sessionId: Long = 0L
        private set
    var attendeeId: Long = 0L
        private set
    var subConference: Int = 0
        private set
    var pin: String = ""
        private set
    var flags: Int = 0
        private set
    var reaction: Int = 0
        private set
    var timeLimitDuration: Int = 0
        private set
    var timeLimitTimeLeft: Int = 0
        private set

    // Internal members
    private var attendeesJoined = false
    /**
     * Wall-clock milliseconds when the client was created; countUpCallOffset stays 0 until the
     * first attendee is added, then holds that moment.
     */
    private var countUpSessionOffset = 0L
    private var countUpCallOffset = 0L
    /**
     * Holds built params while the RECORD_AUDIO request is open. It is cleared when consumed and
     * whenever a session starts directly, so a later permission callback cannot start a stale
     * session.
     */
    private var pendingSessionParams: JniMeetingParams? = null

    // Permissions controller listener
    private val permissionsControllerListener = object : PermissionsController.Listener {
        // If audio was denied and the parked params ask for internet audio, the session still
        // starts, with AUDIO_POLICY_NONE; otherwise the params are used unchanged.
        override fun onPermissionsReviewed(requestId: Int, args: Bundle?, permissions: Array<String>?) {
            if (requestId == SESSION_PERMISSION_REQUEST_ID) {
                pendingSessionParams?.let { pendingParams ->
                    pendingSessionParams = null
                    if (!PermissionsController.getInstance().isPermissionGranted(
                            Manifest.permission.RECORD_AUDIO) &&
                        pendingParams.audioPolicy == JniMeetingParams.AUDIO_POLICY_INTERNET) {
                        startSession(JniMeetingParams.Builder(pendingParams)
                                .setAudioPolicy(JniMeetingParams.AUDIO_POLICY_NONE)
                                .build())
                    } else {
                        startSession(pendingParams)
                    }
                }
            }
        }
    }

    // Jni meeting client listener
    private val jniMeetingClientListener = object : JniMeetingClient.InstanceListenerImpl() {
        override fun onJniMeetingClientCreated(jniClient: JniMeetingClient) {
            // Per-meeting reset: the new client waits for attendees again, the call offset stays 0
            // until the first attendee, and the session offset becomes the current time.
            attendeesJoined = false
            countUpCallOffset = 0
            countUpSessionOffset = System.currentTimeMillis()
            updateState()
        }

        override fun onJniMeetingClientTerminated(jniClient: JniMeetingClient) {
            // Falls back to "" when there is no close reason or no description.
            val bridgeReason = jniClient.sessionCloseReason
                    ?.reasonDescription ?: ""
            // A null close reason, or one that is not listed, maps to DISCONNECT_REASON_UNKNOWN.
            val clientReason = when (jniClient.sessionCloseReason?.reason) {
                JniMeetingClient.SessionCloseReason.REASON_CLIENT -> DISCONNECT_REASON_CLIENT
                JniMeetingClient.SessionCloseReason.REASON_INTERNAL_ERROR -> DISCONNECT_REASON_CLIENT_INTERNAL_ERROR
                JniMeetingClient.SessionCloseReason.REASON_SESSION_TERMINATED -> DISCONNECT_REASON_CLIENT_SESSION_TERMINATED
                JniMeetingClient.SessionCloseReason.REASON_BACKGROUND_TIMEOUT -> DISCONNECT_REASON_CLIENT_BACKGROUND_TIMEOUT
                JniMeetingClient.SessionCloseReason.REASON_BRIDGE -> DISCONNECT_REASON_BRIDGE
                else -> DISCONNECT_REASON_UNKNOWN
            }

            if (jniClient.sessionCloseReason?.reason == JniMeetingClient.SessionCloseReason.REASON_BRIDGE) {
                // This is an exact text match. The subclass hears onPasswordRequired(false),
                // meaning no resubmission, before onDisconnected; any other bridge wording skips
                // it.
                if (jniClient.sessionCloseReason?.reasonDescription == "Incorrect password") {
                    onPasswordRequired(false)
                }
            }

            // The meaningful-meeting flag comes from the client's statistics at termination time.
            onDisconnected(clientReason, bridgeReason,
                jniClient.jniMeetingStatistics.isMeaningfulMeeting)
        }

        override fun onJniMeetingClientDestroyed() {
            updateState()
        }

        override fun onStateChanged(jniClient: JniMeetingClient, state: Int, flags: Int) {
            updateState()
        }
    }

    // JniSessionController listener
    private val jniSessionControllerListener = object : JniSessionController.ListenerImpl() {
        // Callback arguments such as sessionId, pin, duration and timeLeft are ignored;
        // doUpdateState re-reads everything from the client instead.
        override fun onSessionStarted() {
            updateState()
        }

        override fun onSessionEstablished(sessionId: Long) {
            updateState()
        }

        override fun onSessionJoined() {
            updateState()
        }

        override fun onSessionPinChanged(pin: String?) {
            updateState()
        }

        override fun onSessionRecordingWarning(text: String?) {
            // Null texts become "" because the abstract hooks take non-null strings.
            onRecordingWarning(text ?: "")
        }

        override fun onSessionRecordingFailure(text: String?) {
            onRecordingFailure(text ?: "")
        }

        override fun onSessionSoftPhoneRecordingWarning(text: String?) {
            onSoftPhoneRecordingWarning(text ?: "")
        }

        override fun onSessionSoftPhoneRecordingFailure(text: String?) {
            onSoftPhoneRecordingFailure(text ?: "")
        }

        override fun onSessionRingingTerminated(busySignal: Boolean) {
            // A busy signal closes the meeting with a client reason; a plain ringing end is
            // reported to the subclass as an attendee wait timeout.
            if (busySignal) {
                JniMeetingClient.Instance
                        .leaveMeetingAndDestroy(JniMeetingClient
                                .SessionCloseReason(JniMeetingClient.SessionCloseReason.REASON_CLIENT))
            } else {
                onWaitingAttendeesTimeout()
            }
        }

        override fun onSessionPasswordRequired() {
            // true lets the user resubmit, unlike the bridge "Incorrect password" path, which
            // passes false.
            onPasswordRequired(true)
        }

        override fun onSessionLobbyAdmit() {
            onLobbyAdmit()
        }

        override fun onSessionLobbyReject() {
            onLobbyReject()
        }

        override fun onSessionTimeLimit(duration: Int, timeLeft: Int) {
            updateState()
        }
    }

    // JniAttendeeController listener
    private val jniAttendeeControllerListener = object : JniAttendeeController.ListenerImpl() {
        // Only ADDED, REMOVED, UPDATED and MOVED are handled. Any of them carrying FLAG_CLIENT
        // only refreshes state, so the local client's own addition never counts as an attendee
        // joining. Otherwise only the first ADDED marks attendees as joined; other actions without
        // the flag do nothing.
        override fun onAttendeeAction(session: Session, action: Int, actionFlags: Int) {
            when (action) {
                JniAttendeeController.ACTION_ADDED, JniAttendeeController.ACTION_REMOVED,
                JniAttendeeController.ACTION_UPDATED, JniAttendeeController.ACTION_MOVED -> {
                    when {
                        actionFlags and JniAttendeeController.FLAG_CLIENT != 0 -> updateState()
                        action == JniAttendeeController.ACTION_ADDED && !attendeesJoined -> {
                            attendeesJoined = true
                            // Marks the moment the call began, i.e. when the first other attendee
                            // appeared.
                            countUpCallOffset = System.currentTimeMillis()
                            updateState()
                        }
                    }
                }
            }
        }
    }

    /**
     * Hooks called from the listener callbacks above; each receives non-null text where shown.
     */
    abstract fun onDisconnected(reason: Int, bridgeReason: String?, isMeaningfulMeeting: Boolean)
    abstract fun onRecordingWarning(text: String)
    abstract fun onRecordingFailure(text: String)
    abstract fun onSoftPhoneRecordingWarning(text: String)
    abstract fun onSoftPhoneRecordingFailure(text: String)
    abstract fun onWaitingAttendeesTimeout()
    abstract fun onPasswordRequired(resubmissionAllowed: Boolean)
    abstract fun onLobbyAdmit()
    abstract fun onLobbyReject()

    // Overridden methods
    override fun initialize() {
        // Each add here has a matching remove in destroy; keep the two lists paired when adding a
        // listener.
        super.initialize()
        JniMeetingClient.Instance.addListener(jniMeetingClientListener)
        JniMeetingClient.Instance.addSessionControllerListener(jniSessionControllerListener)
        JniMeetingClient.Instance.addAttendeeControllerListener(jniAttendeeControllerListener)
        PermissionsController.getInstance().addListener(permissionsControllerListener)
    }

    override fun destroy() {
        // Unregisters the same four listeners so this controller receives no further native or
        // permission callbacks.
        super.destroy()
        JniMeetingClient.Instance.removeListener(jniMeetingClientListener)
        JniMeetingClient.Instance.removeSessionControllerListener(jniSessionControllerListener)
        JniMeetingClient.Instance.removeAttendeeControllerListener(jniAttendeeControllerListener)
        PermissionsController.getInstance().removeListener(permissionsControllerListener)
    }

    override fun doUpdateState(): Boolean {
        // Builds a complete new snapshot first. Each native read falls back to 0, 0L or "" when
        // withJniClient yields null, so with no client every field resets.
        val state = readState()() as Int
        val actions = readActions()() as Int

        var role = ROLE_UNKNOWN
        // role is set as a side effect inside the block, so it stays ROLE_UNKNOWN when the block
        // does not run.
        withJniClient(null, null, null, {
            role = getRole()
        })

        val conferenceId = withJniClient(null, null, null, {
            return@withJniClient getConferenceId()
        }) ?: 0L
        val sessionId = withJniClient(null, null, null, {
            return@withJniClient getSessionId()
        }) ?: 0L
        val attendeeId = withJniClient(null, null, null, {
            return@withJniClient getAttendeeId()
        }) ?: 0L
        val subConference = withJniClient(null, null, null, {
            return@withJniClient getSubConference()
        }) ?: 0
        val pin = withJniClient(null, null, null, {
            return@withJniClient getPin()
        }) ?: ""
        // Example: a client is present and no attendee has been added, so the flag is 1; after the
        // first qualifying ADDED it is 0; once get(-1) returns null it is 0 again.
        val flags = if (JniMeetingClient.Instance.get(-1) != null && !attendeesJoined) FLAG_WAITING_ATTENDEES else 0
        val reaction = withJniClient(null, null, null, {
            return@withJniClient getReaction()
        }) ?: 0
        val timeLimitDuration = withJniClient(null, null, null, {
            return@withJniClient getTimeLimitDuration()
        }) ?: 0
        val timeLimitTimeLeft = withJniClient(null, null, null, {
            return@withJniClient getTimeLimitTimeLeft()
        }) ?: 0

        // All fields are compared before any is assigned, so the method either changes nothing and
        // returns false or replaces the whole snapshot and returns true.
        if (this._state == state &&
                this._actions == actions &&
                this.role == role &&
                this.conferenceId == conferenceId &&
                this.sessionId == sessionId &&
                this.attendeeId == attendeeId &&
                this.subConference == subConference &&
                this.pin == pin &&
                this.flags == flags &&
                this.reaction == reaction &&
                this.timeLimitDuration == timeLimitDuration &&
                this.timeLimitTimeLeft == timeLimitTimeLeft) {
            return false
        }

        this._state = state
        this._actions = actions
        this.role = role
        this.conferenceId = conferenceId
        this.sessionId = sessionId
        this.attendeeId = attendeeId
        this.subConference = subConference
        this.pin = pin
        this.flags = flags
        this.reaction = reaction
        this.timeLimitDuration = timeLimitDuration
        this.timeLimitTimeLeft = timeLimitTimeLeft

        return true
    }

    /**
     * A null action, or one with no bit in the current _actions, returns null with no side
     * effects. Only request actions return a value: Int for duration, Map for attributes or
     * settings, and Long for the time limit.
     */
    fun performAction(action: Int?, params: ActionParams?): Any? {
        if (action == null || action and this._actions == 0) {
            return null
        }
        when (action) {
            ACTION_START_SESSION -> handleStartSessionRequest(params)
            ACTION_END_SESSION -> handleEndSessionRequest(params)
            ACTION_PROVIDE_PASSWORD -> handleProvidePasswordRequest(params)
            ACTION_REACT -> handleReactRequest(params)
            ACTION_TOGGLE_HOLD -> handleToggleHoldRequest(params)
            ACTION_REQUEST_DURATION -> return handleDurationRequest(params)
            ACTION_REQUEST_ATTRIBUTES -> return handleAttributesRequest(params)
            ACTION_REQUEST_SETTINGS -> return handleSettingsRequest(params)
            ACTION_APPLY_ATTRIBUTES -> handleApplyAttributesRequest(params)
            ACTION_APPLY_SETTINGS -> handleApplySettingsRequest(params)
            ACTION_REQUEST_TIME_LIMIT_DURATION -> return handleTimeLimitDurationRequest(params)
        }
        return null
    }

    private fun handleStartSessionRequest(input: ActionParams?) {
        // Missing strings become "", missing booleans false; the welcome prompt is always off and
        // environment data is always fresh.
        val params = JniMeetingParams.Builder()
                .setAppName(input?.appName ?: "")
                .setToken(input?.token ?: "")
                .setPhoneNumber(input?.phoneNumber ?: "")
                .setCallbackPhoneNumber(input?.callbackPhoneNumber ?: "")
                .setMeetingId(input?.accessCode ?: "")
                .setVoIPBaseUrl(input?.sbcUrl ?: "")
                .setRemoteGateway(input?.gatewayUrl ?: "")
                .setCallingName(input?.settingAttendeeName ?: "")
                .setEmail(input?.settingAttendeeEmail ?: "")
                .setModeratorPin(input?.pin ?: "")
                .setAudioPolicy(if (input?.audioRequired == true) JniMeetingParams.AUDIO_POLICY_INTERNET else JniMeetingParams.AUDIO_POLICY_NONE)
                .setMicrophonePolicy(if (input?.microphoneRequired == true) JniMeetingParams.MICROPHONE_POLICY_ON else JniMeetingParams.MICROPHONE_POLICY_OFF)
                .setCameraPolicy(if (input?.cameraRequired == true) JniMeetingParams.CAMERA_POLICY_ON else JniMeetingParams.CAMERA_POLICY_OFF)
                .setChatEnabled(input?.chatEnabled ?: false)
                .setWelcomePromptEnabled(false)
                .setPhoneModeEnabled(input?.phoneMode ?: false)
                .setAttributes(extractAttributesFromParams(input))
                .setSettings(extractSettingsFromParams(input))
                .setEnvironmentData(JniEnvironmentData())
                .setVirtualBackgroundType(input?.virtualBackgroundType ?: 0)
                .setVirtualBackgroundFile(input?.virtualBackgroundFile ?: "")
                .build()
        // There are three audio cases: if RECORD_AUDIO is granted, start now; if not granted and
        // the keyguard is unlocked, park the params and request permission; if locked, start at
        // once without asking, dropping to AUDIO_POLICY_NONE when not granted.
        if (input?.audioRequired == true) {
            if (PermissionsController.getInstance().isPermissionGranted(
                    Manifest.permission.RECORD_AUDIO)) {
                startSession(params)
                pendingSessionParams = null
            } else if (!Keyguard.locked) {
                pendingSessionParams = params
                PermissionsController.getInstance().requestPermissions(
                        SESSION_PERMISSION_REQUEST_ID,
                        Manifest.permission.RECORD_AUDIO)
            } else {
                startSession(if (PermissionsController.getInstance().isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
                    params
                } else {
                    JniMeetingParams.Builder(params)
                            .setAudioPolicy(JniMeetingParams.AUDIO_POLICY_NONE)
                            .build()
                })
                pendingSessionParams = null
            }
        } else {
            // No audio is requested, so no permission is needed; any params still parked are
            // discarded.
            startSession(params)
            pendingSessionParams = null
        }
    }

    private fun handleEndSessionRequest(input: ActionParams?) {
        // endMeeting = true ends the meeting; false, null or a null input only stops the local
        // participation.
        if (input?.endMeeting == true) {
            JniMeetingClient.Instance.endMeetingAndDestroy()
        } else {
            JniMeetingClient.Instance.stopMeetingAndDestroy()
        }
    }

    private fun handleProvidePasswordRequest(input: ActionParams?) {
        // The whole input, password included, is passed to providePasswordRequest.
        withJniClient(null, null, null, {
            providePasswordRequest(input)
        })
    }

    private fun handleReactRequest(input: ActionParams?) {
        withJniClient({
            reactRequest(input)
        })
    }

    private fun handleToggleHoldRequest(input: ActionParams?) {
        // The input is ignored; the hold controller singleton flips its own state.
        JniHoldController.getInstance().toggleState()
    }

    private fun handleDurationRequest(input: ActionParams?): Int {
        // Defaults to meeting count-up mode, and returns 0 when no value comes back.
        return withJniClient(null, null, null, {
            return@withJniClient durationRequest(input?.durationCountUpMode ?: DURATION_COUNT_UP_MODE_MEETING)
        }) ?: 0
    }

    private fun handleTimeLimitDurationRequest(input: ActionParams?): Long {
        val lastLimitTimeUpdate = withJniClient(null, null, null, {
            return@withJniClient lastLimitTimeUpdate()
        }) ?: 0L
        // The result is seconds: the stored duration plus the time since the last limit update.
        // Example: duration 600, elapsedRealtime 1,000,000 ms (1000 s) and last update 990 give
        // 610.
        return timeLimitDuration + (SystemClock.elapsedRealtime() / 1000 - lastLimitTimeUpdate)
    }

    private fun handleAttributesRequest(input: ActionParams?): Map<String, Any>? {
        // Returns null when withJniClient yields nothing; the input is not used.
        return withJniClient(null, null, {
            attributesRequest()
        })
    }

    private fun handleSettingsRequest(input: ActionParams?): Map<String, Any>? {
        // Returns null when withJniClient yields nothing; the input is not used.
        return withJniClient(null, null, {
            settingsRequest()
        })
    }

    private fun handleApplyAttributesRequest(input: ActionParams?) {
        // The whole input goes to applyAttributesRequest, which picks the fields it needs.
        withJniClient(null, null, {
            applyAttributesRequest(input)
        })
    }

    private fun handleApplySettingsRequest(input: ActionParams?) {
        // The whole input goes to applySettingsRequest, which picks the fields it needs.
        withJniClient(null, null, {
            applySettingsRequest(input)
        })
    }

    private fun extractAttributesFromParams(input: ActionParams?): MeetingAttributes {
        // Null booleans become false and null ints 0. The single attrEntryExitTones flag drives
        // both the entry-tone and the exit-tone attributes.
        return MeetingAttributes().apply {
            putAttribute(MeetingAttributes.ShowAttendeesAttribute(input?.attrShowAttendees == true))
            putAttribute(MeetingAttributes.AnnounceAttendeesCountAttribute(input?.attrAnnounceAttendeesCount == true))
            putAttribute(MeetingAttributes.EntryTonesAttribute(input?.attrEntryExitTones == true))
            putAttribute(MeetingAttributes.ExitTonesAttribute(input?.attrEntryExitTones == true))
            putAttribute(MeetingAttributes.AskJobCodeAttribute(input?.attrAskJobCode == true))
            putAttribute(MeetingAttributes.ChatAttribute(input?.attrChat ?: 0))
            putAttribute(MeetingAttributes.ChatPolicyAttribute(input?.attrChatPolicy ?: 0))
            putAttribute(MeetingAttributes.RecordingAttribute(input?.attrRecording ?: 0))
            putAttribute(MeetingAttributes.LobbyAttribute(input?.attrLobby ?: 0))
            putAttribute(MeetingAttributes.ScreenSharingAttribute(input?.attrScreenSharing ?: 0))
            putAttribute(MeetingAttributes.StartWaitAttribute(input?.attrStartWait ?: 0))
            putAttribute(MeetingAttributes.StopWaitAttribute(input?.attrStopWait ?: 0))
            putAttribute(MeetingAttributes.SubConferenceAttribute(input?.attrSubConference ?: 0))
            putAttribute(MeetingAttributes.ScreenSharingAttribute(input?.attrScreenSharing ?: 0))
            putAttribute(MeetingAttributes.VideoAttribute(input?.attrVideo ?: 0))
        }
    }

    private fun extractSettingsFromParams(input: ActionParams?): MeetingSettings {
        // Media is forced to 0 in car UI mode, and features are always 0. Defaults: camera MEDIUM
        // (internal 1), echo cancellation disabled (internal 0) and bluetooth SCO (internal 1).
        return MeetingSettings().apply {
            attendeeName = input?.settingAttendeeName ?: ""
            attendeeEmail = input?.settingAttendeeEmail ?: ""
            enabledProducts = convertSettingProductsToInternal(input?.settingProducts ?: 0)
            enabledMedia = if (!Application.getInstance().isCarUiModeActive)
                convertSettingMediaToInternal(input?.settingScreenSharing == true, input?.settingVideo == true)
            else
                0
            enabledFeatures = 0
            cameraQuality = convertSettingCameraQualityToInternal(input?.settingCameraQuality ?: SETTING_CAMERA_QUALITY_MEDIUM)
            voiceEc = convertSettingVoiceEcToInternal(input?.settingEc ?: SETTING_EC_DISABLED)
            voiceNs = input?.settingNs == true
            voiceAgc = input?.settingAgc == true
            bluetoothProfile = convertSettingBluetoothProfileToInternal(input?.settingBluetoothProfile ?: SETTING_BLUETOOTH_PROFILE_SCO)
        }
    }

    private fun startSession(params: JniMeetingParams?) {
        // Null params start nothing; this lets the permission path pass its result straight
        // through.
        params?.also {
            JniMeetingClient.Instance.createAndStartMeeting(it)
        }
    }
}

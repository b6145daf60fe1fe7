/*
 * Extension functions that do ClientSessionController's work against the current engine client.
 * Two reader lambdas map the client state and build the allowed action bits; they look the client
 * up themselves and cope with its absence. Getters expose the client's identity, reaction and time
 * limit, and request functions handle passwords, reactions, durations, attributes and settings.
 * All of these go through the private jniClient property, so they need a client to exist when
 * called. Settings and attributes are converted here between the engine's forms and keyed maps or
 * optional parameters.
 */
package com.veldevex.meetingclient.session

import android.os.SystemClock
import com.veldevex.meetingclient.app.Application
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniVideoEffects
import com.telvovia.meetingclient.jni.model.MeetingAttributes
import com.telvovia.meetingclient.jni.model.MeetingSettings

/**
 * The client's session state: none, starting (password included), in the lobby, active or on hold.
 */
/**
 * The client the requests below act on; they run inside withJniClient, so there is one.
 */
private val jniClient: JniMeetingClient
    get() = JniMeetingClient.Instance.get(-1)!!

/**
 * CREATED and STARTING both read as STATE_STARTING. A missing client, or any state not listed,
 * reads as STATE_INACTIVE.
 */
internal fun ClientSessionController.readState(): () -> Any? = {
    when (JniMeetingClient.Instance.get(-1)?.state) {
        JniMeetingClient.STATE_CREATED, JniMeetingClient.STATE_STARTING -> ClientSessionController.STATE_STARTING
        JniMeetingClient.STATE_LOBBY -> ClientSessionController.STATE_IN_LOBBY
        JniMeetingClient.STATE_ACTIVE -> ClientSessionController.STATE_ACTIVE
        JniMeetingClient.STATE_ON_HOLD -> ClientSessionController.STATE_ON_HOLD
        else -> ClientSessionController.STATE_INACTIVE
    }
}

/**
 * Starting needs no client; every other action needs one. A password is given while starting,
 * reactions and hold need a joined meeting, and only a moderator applies attributes.
 */
internal fun ClientSessionController.readActions(): () -> Any? = {
    val jniClient = JniMeetingClient.Instance.get(-1)
    if (jniClient == null) {
        // START_SESSION is offered only while there is no client, and then it is the only action.
        ClientSessionController.ACTION_START_SESSION
    } else {
        // These six actions are offered whenever a client exists, whatever its state.
        var actions = ClientSessionController.ACTION_END_SESSION or
                ClientSessionController.ACTION_REQUEST_DURATION or
                ClientSessionController.ACTION_REQUEST_ATTRIBUTES or
                ClientSessionController.ACTION_REQUEST_SETTINGS or
                ClientSessionController.ACTION_APPLY_SETTINGS or
                ClientSessionController.ACTION_REQUEST_TIME_LIMIT_DURATION
        if (jniClient.state == JniMeetingClient.STATE_STARTING) {
            actions = actions or ClientSessionController.ACTION_PROVIDE_PASSWORD
        }
        // The client state is tested here as bits against JOINED_CLIENT_STATES, not compared for
        // equality.
        if (jniClient.state and SessionController.JOINED_CLIENT_STATES != 0) {
            actions = actions or ClientSessionController.ACTION_REACT or ClientSessionController.ACTION_TOGGLE_HOLD
        }
        if (jniClient.jniSessionController.isModerator) {
            actions = actions or ClientSessionController.ACTION_APPLY_ATTRIBUTES
        }
        actions
    }
}

/**
 * Returns ROLE_UNKNOWN until the client has an attendee. After that, the role is derived the same
 * way as for any listed attendee.
 */
internal fun ClientSessionController.getRole(): Int {
    val attendee = jniClient.jniSessionController.clientAttendee ?: return ClientSessionController.ROLE_UNKNOWN
    return AttendeesSessionController.Companion.AttendeeSerializer.getAttendeeRole(attendee)
}

internal fun ClientSessionController.getConferenceId(): Long = jniClient.jniSessionController.conferenceId

internal fun ClientSessionController.getSessionId(): Long = jniClient.jniSessionController.clientSessionId

/**
 * Returns 0 until the client has an attendee.
 */
internal fun ClientSessionController.getAttendeeId(): Long = jniClient.jniSessionController.clientAttendee?.id ?: 0L

internal fun ClientSessionController.getSubConference(): Int = jniClient.jniSessionController.clientSessionSubConferenceNumber

internal fun ClientSessionController.getPin(): String = jniClient.jniSessionController.pin ?: ""

/**
 * Returns 0 when there is no client session or no base attributes.
 */
internal fun ClientSessionController.getReaction(): Int = jniClient.jniSessionController.clientSession?.baseAttributes?.mReactionType ?: 0

internal fun ClientSessionController.getTimeLimitDuration(): Int = jniClient.jniSessionController.timeLimitDuration

internal fun ClientSessionController.getTimeLimitTimeLeft(): Int = jniClient.jniSessionController.timeLimitTimeLeft

// elapsedRealtime seconds of the bridge's last time limit report
internal fun ClientSessionController.lastLimitTimeUpdate(): Long = jniClient.jniSessionController.timeLimitUpdateTime

internal fun ClientSessionController.providePasswordRequest(input: ClientSessionController.ActionParams?) {
    // A missing input or password is sent as an empty string.
    jniClient.jniSessionController.providePassword(input?.password ?: "")
}

internal fun ClientSessionController.reactRequest(input: ClientSessionController.ActionParams?) {
    // A missing input or reaction is sent as 0.
    jniClient.jniSessionController.setReaction(input?.reaction ?: 0)
}

/**
 * Seconds counted up from the client's own join (session), the first attendee's join (meeting) or
 * the first other attendee's join (call, 0 while alone).
 */
internal fun ClientSessionController.durationRequest(countUpMode: Int): Int {
    // Returns 0 until the client has an attendee.
    val clientAttendee = jniClient.jniSessionController.clientAttendee ?: return 0
    val attendees = jniClient.jniAttendeeController.attendees
    // Attendees are read by index, skipping null entries and the client itself.
    val others = (0 until attendees.count).mapNotNull { attendees.get(it) }.filter { it.id != clientAttendee.id }
    // Creation times are subtracted from elapsedRealtime, so they are taken as milliseconds on
    // that clock. Example: now 500000, client joined at 200000, others at 300000 and 260000.
    // Session gives 300, call gives 240, and meeting takes min(200000, 260000) and gives 300. When
    // the client is alone, Long.MAX_VALUE makes meeting fall back to the client's own time.
    val since = when (countUpMode) {
        ClientSessionController.DURATION_COUNT_UP_MODE_SESSION -> clientAttendee.creationTime
        ClientSessionController.DURATION_COUNT_UP_MODE_CALL -> others.minOfOrNull { it.creationTime } ?: return 0
        else -> minOf(clientAttendee.creationTime, others.minOfOrNull { it.creationTime } ?: Long.MAX_VALUE)
    }
    // Integer division truncates to whole seconds.
    return ((SystemClock.elapsedRealtime() - since) / 1000).toInt()
}

internal fun ClientSessionController.attributesRequest(): Map<String, Any> {
    return AttributesSessionController.readAttributes(jniClient.jniMeetingAttributes.attributes)
}

internal fun ClientSessionController.settingsRequest(): Map<String, Any> {
    // Bit 1 of enabledMedia is screen sharing and bit 2 is video; applySettingsRequest reads back
    // the same bits.
    val settings = jniClient.params.settings
    return mapOf(
        "settingAttendeeName" to settings.attendeeName,
        "settingAttendeeEmail" to settings.attendeeEmail,
        "settingProducts" to ClientSessionController.convertSettingProductsFromInternal(settings.enabledProducts),
        "settingScreenSharing" to (settings.enabledMedia and 1 != 0),
        "settingVideo" to (settings.enabledMedia and 2 != 0),
        "settingCameraQuality" to ClientSessionController.convertSettingCameraQualityFromInternal(settings.cameraQuality),
        "settingNs" to settings.voiceNs,
        "settingAgc" to settings.voiceAgc,
        "settingEc" to ClientSessionController.convertSettingVoiceEcFromInternal(settings.voiceEc),
        "settingBluetoothProfile" to ClientSessionController.convertSettingBluetoothProfileFromInternal(settings.bluetoothProfile)
    )
}

/**
 * Only the attributes given are changed; one flag drives both entry and exit tones.
 */
internal fun ClientSessionController.applyAttributesRequest(input: ClientSessionController.ActionParams?) {
    // listOfNotNull drops every attribute whose input is null, so a null input applies nothing.
    val attributes = listOfNotNull(
        input?.attrShowAttendees?.let { MeetingAttributes.ShowAttendeesAttribute(it) },
        input?.attrAnnounceAttendeesCount?.let { MeetingAttributes.AnnounceAttendeesCountAttribute(it) },
        input?.attrEntryExitTones?.let { MeetingAttributes.EntryTonesAttribute(it) },
        input?.attrEntryExitTones?.let { MeetingAttributes.ExitTonesAttribute(it) },
        input?.attrAskJobCode?.let { MeetingAttributes.AskJobCodeAttribute(it) },
        input?.attrChat?.let { MeetingAttributes.ChatAttribute(it) },
        input?.attrChatPolicy?.let { MeetingAttributes.ChatPolicyAttribute(it) },
        input?.attrRecording?.let { MeetingAttributes.RecordingAttribute(it) },
        input?.attrLobby?.let { MeetingAttributes.LobbyAttribute(it) },
        input?.attrScreenSharing?.let { MeetingAttributes.ScreenSharingAttribute(it) },
        input?.attrVideo?.let { MeetingAttributes.VideoAttribute(it) },
        input?.attrStartWait?.let { MeetingAttributes.StartWaitAttribute(it) },
        input?.attrStopWait?.let { MeetingAttributes.StopWaitAttribute(it) },
        input?.attrSubConference?.let { MeetingAttributes.SubConferenceAttribute(it) }
    )
    // Each attribute is put on its own, in the order listed.
    attributes.forEach { jniClient.jniMeetingAttributes.putAttribute(it) }
}

/**
 * Only the settings given are changed; in car UI mode screen sharing and video stay off.
 */
internal fun ClientSessionController.applySettingsRequest(input: ClientSessionController.ActionParams?) {
    val current = jniClient.params.settings
    // When a flag is missing, the current bit is kept.
    val screenSharing = input?.settingScreenSharing ?: (current.enabledMedia and 1 != 0)
    val video = input?.settingVideo ?: (current.enabledMedia and 2 != 0)
    // A fresh MeetingSettings is filled field by field from the input or the current settings. Any
    // field left unset would take the new object's default instead of the current value.
    jniClient.applySettings(MeetingSettings().apply {
        attendeeName = input?.settingAttendeeName ?: current.attendeeName
        attendeeEmail = input?.settingAttendeeEmail ?: current.attendeeEmail
        enabledProducts = input?.settingProducts?.let { ClientSessionController.convertSettingProductsToInternal(it) }
            ?: current.enabledProducts
        // In car UI mode enabledMedia is 0 whatever the input; for example, settingVideo true
        // still gives 0.
        enabledMedia = if (!Application.getInstance().isCarUiModeActive)
            ClientSessionController.convertSettingMediaToInternal(screenSharing, video)
        else
            0
        // Features cannot be set here and are always carried over.
        enabledFeatures = current.enabledFeatures
        cameraQuality = input?.settingCameraQuality?.let { ClientSessionController.convertSettingCameraQualityToInternal(it) }
            ?: current.cameraQuality
        voiceEc = input?.settingEc?.let { ClientSessionController.convertSettingVoiceEcToInternal(it) } ?: current.voiceEc
        voiceNs = input?.settingNs ?: current.voiceNs
        voiceAgc = input?.settingAgc ?: current.voiceAgc
        bluetoothProfile = input?.settingBluetoothProfile
            ?.let { ClientSessionController.convertSettingBluetoothProfileToInternal(it) } ?: current.bluetoothProfile
    })
    // The virtual background changes only when a type is given. A missing file becomes an empty
    // name, and the asset flag is true only when given as true.
    input?.virtualBackgroundType?.let { type ->
        JniVideoEffects.getInstance().setVirtualBackground(type,
            CameraSessionController.virtualBackgroundPath(input.virtualBackgroundFile ?: "", input.virtualBackgroundAsset == true))
    }
}

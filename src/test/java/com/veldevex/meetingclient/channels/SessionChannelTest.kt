/*
 * Tests the session channel. Dart drives each controller through perform<Name>ControllerAction
 * with an integer action and its arguments. The app pushes each controller's state, and events
 * such as disconnects, back as on<Name>Controller... messages. JniMeetingBridge is used to produce
 * remote events such as attendees joining, passwords, promotions and recording results.
 * JniMeetingClient.Instance.get(-1) exposes the running client for direct checks. Each test
 * instance builds its own activity, and tearDown stops the meeting and clears the bridge's
 * password so that shared state does not leak between tests.
 */
package com.veldevex.meetingclient.channels

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.veldevex.meetingclient.capture.ScreenCaptureService
import com.veldevex.meetingclient.session.AttendeesSessionController as Attendees
import com.veldevex.meetingclient.session.BreakoutRoomSessionController as Rooms
import com.veldevex.meetingclient.session.ClientSessionController as Client
import com.veldevex.meetingclient.session.MuteSessionController as Mute
import com.veldevex.meetingclient.session.QuestionSessionController as Question
import com.veldevex.meetingclient.session.ScreenSharingSessionController as Sharing
import com.veldevex.meetingclient.session.SoftPhoneRecordSessionController as SoftPhoneRecord
import com.veldevex.meetingclient.session.SpeakerSessionController as Speaker
import com.veldevex.meetingclient.session.VideoSessionController as Video
import com.veldevex.meetingclient.ui.activities.FlutterActivity
import com.telvovia.commonlib.screencapture.ScreenCaptureController
import com.telvovia.meetingclient.jni.JniMeetingBridge
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniScreenSharingPromotionState
import com.telvovia.meetingclient.jni.JniSessionController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(org.robolectric.RobolectricTestRunner::class)
class SessionChannelTest {
    private val channel = "com.telvovia.meetingclient/sessionChannel"
    /**
     * Built when the test instance is created. JUnit creates an instance per test, so every test
     * starts with a new activity and engine.
     */
    private val controller: ActivityController<FlutterActivity> = Robolectric.buildActivity(FlutterActivity::class.java).setup()
    private val messenger = controller.get().flutterEngine!!.dartExecutor.binaryMessenger

    @After
    fun tearDown() {
        // The meeting is stopped before the activity is torn down, and the final idle runs
        // callbacks posted by either step.
        JniMeetingClient.Instance.stopMeetingAndDestroy()
        JniMeetingBridge.requirePassword(null)
        controller.pause().stop().destroy()
        idle()
    }

    /**
     * Advances the main looper by whole seconds. Lock deadlines, list synchronisation and
     * broadcast position are measured in this clock.
     */
    private fun idle(seconds: Long = 0) = ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS)

    private fun call(method: String, args: Map<String, Any?> = mapOf()): Any? {
        val reply = messenger.send(channel, method, args)
        idle()
        return reply.result
    }

    /**
     * For example, act("Client", x) sends "performClientControllerAction" with action x. Extra
     * pairs go into the same map, and mapOf keeps the last value for a repeated key.
     */
    private fun act(controller: String, action: Int, vararg args: Pair<String, Any?>) =
        call("perform${controller}ControllerAction", mapOf("action" to action, *args))

    @Suppress("UNCHECKED_CAST")
    private fun sent(method: String): Map<String, Any?>? =
        messenger.sentToDart(channel).lastOrNull { it.method == method }?.arguments as Map<String, Any?>?

    // Nothing is sent while a controller stays in its first state, 0
    private fun state(controller: String) = sent("on${controller}ControllerStateUpdated")?.get("state") ?: 0

    /**
     * Grants on the shadow application, so permission checks inside the app succeed without a
     * dialog.
     */
    private fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    // Starts as a moderator (a PIN) with internet audio, video enabled and chat
    private fun start(vararg args: Pair<String, Any?>, microphone: Boolean = true) {
        // With microphone false, RECORD_AUDIO stays ungranted, so tests can answer or avoid the
        // permission request themselves.
        if (microphone) {
            grant(Manifest.permission.RECORD_AUDIO)
        }
        // Caller pairs come after the defaults and override them. For example, "pin" to "" starts
        // as a participant instead of the host.
        act("Client", Client.ACTION_START_SESSION, "audioRequired" to true, "microphoneRequired" to true,
            "pin" to "1234", "chatEnabled" to true, "attrChat" to 1, "attrShowAttendees" to true,
            "settingVideo" to true, "settingScreenSharing" to true, "settingProducts" to 6, *args)
        idle()
    }

    @Test
    fun startsWithTheMicrophoneAndLeavesWithTheReason() {
        start()
        // With a PIN the client is active as host, and audio reports state 1 because the
        // microphone was granted.
        assertEquals(Client.STATE_ACTIVE, state("Client"))
        assertEquals(Client.ROLE_HOST, sent("onClientControllerStateUpdated")!!["role"])
        assertEquals(1, state("Audio"))
        act("Client", Client.ACTION_END_SESSION)
        assertEquals(Client.STATE_INACTIVE, state("Client"))
        // Leaving on one's own reports the client disconnect reason.
        assertEquals(Client.DISCONNECT_REASON_CLIENT, sent("onClientControllerDisconnect")!!["reason"])
    }

    @Test
    fun startsWithoutAudioWhenTheMicrophoneIsRefused() {
        start(microphone = false)
        val request = shadowOf(controller.get()).lastRequestedPermission
        // A refused microphone does not stop the session: it becomes active with audio left at 0.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals(Client.STATE_ACTIVE, state("Client"))
        assertEquals(0, state("Audio"))
    }

    @Test
    fun startsAtOnceWithoutAudioWhileLocked() {
        // With the keyguard locked, no permission is requested at all, and the session starts
        // without audio straight away.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
            .setKeyguardLocked(true)
        start(microphone = false)
        assertNull(shadowOf(controller.get()).lastRequestedPermission)
        assertEquals(Client.STATE_ACTIVE, state("Client"))
        assertEquals(0, state("Audio"))
    }

    @Test
    fun anActionNotAllowedDoesNothing() {
        // Before any session, the only action offered is starting one.
        assertEquals(Client.ACTION_START_SESSION, sent("onClientControllerStateUpdated")!!["actions"])
        // Actions that are not offered are dropped, so no client gets created.
        act("Client", Client.ACTION_REACT, "reaction" to 1)
        act("Hold", 1)
        assertNull(JniMeetingClient.Instance.get(-1))
        // A non-integer action is answered with the error code "error".
        assertEquals("error", messenger.send(channel, "performClientControllerAction", mapOf("action" to "start")).errorCode)
    }

    @Test
    fun aPasswordIsAskedAndAWrongOneDisconnects() {
        // The first prompt allows resubmission. After a wrong password, resubmission is refused
        // and the bridge disconnects with its own reason text.
        JniMeetingBridge.requirePassword("secret")
        start()
        assertEquals(true, sent("onClientControllerPasswordRequired")!!["resubmissionAllowed"])
        act("Client", Client.ACTION_PROVIDE_PASSWORD, "password" to "secret")
        idle()
        assertEquals(Client.STATE_ACTIVE, state("Client"))
        act("Client", Client.ACTION_END_SESSION)
        start()
        act("Client", Client.ACTION_PROVIDE_PASSWORD, "password" to "guess")
        assertEquals(false, sent("onClientControllerPasswordRequired")!!["resubmissionAllowed"])
        assertEquals(mapOf("reason" to Client.DISCONNECT_REASON_BRIDGE, "bridgeReason" to "Incorrect password",
            "meaningfulMeeting" to false), sent("onClientControllerDisconnect"))
    }

    @Test
    fun aParticipantWaitsInTheLobbyUntilAdmitted() {
        // An empty PIN plus the lobby attribute puts the participant in the lobby. Admission by
        // the bridge sends onClientControllerLobbyAdmit and makes the client active.
        start("pin" to "", "attrLobby" to 1)
        assertEquals(Client.STATE_IN_LOBBY, state("Client"))
        JniMeetingBridge.admitClient(true)
        idle()
        assertTrue(messenger.sentToDart(channel).any { it.method == "onClientControllerLobbyAdmit" })
        assertEquals(Client.STATE_ACTIVE, state("Client"))
    }

    @Test
    fun reactHoldDurationAttributesAndSettings() {
        start()
        act("Client", Client.ACTION_REACT, "reaction" to 1)
        assertEquals(1, sent("onClientControllerStateUpdated")!!["reaction"])
        // Hold moves the client to on hold and the hold controller to 2. Hold action 2 resumes the
        // client.
        act("Client", Client.ACTION_TOGGLE_HOLD)
        assertEquals(Client.STATE_ON_HOLD, state("Client"))
        assertEquals(2, state("Hold"))
        act("Hold", 2)
        assertEquals(Client.STATE_ACTIVE, state("Client"))
        // A session that has just started reports a duration of 0.
        assertEquals(0, act("Client", Client.ACTION_REQUEST_DURATION, "durationCountUpMode" to Client.DURATION_COUNT_UP_MODE_CALL))
        act("Client", Client.ACTION_APPLY_ATTRIBUTES, "attrRecording" to 1)
        @Suppress("UNCHECKED_CAST")
        val attributes = act("Client", Client.ACTION_REQUEST_ATTRIBUTES) as Map<String, Any>
        // Applying attributes merges them: recording becomes 1, and chat keeps the 1 it was
        // started with.
        assertEquals(listOf(1, 1), listOf(attributes["attrRecording"], attributes["attrChat"]))
        assertEquals(1, sent("onAttributesControllerStateUpdated")!!["attrRecording"])
        act("Client", Client.ACTION_APPLY_SETTINGS, "settingEc" to Client.SETTING_EC_AGGRESSIVE)
        @Suppress("UNCHECKED_CAST")
        val settings = act("Client", Client.ACTION_REQUEST_SETTINGS) as Map<String, Any>
        // Applied settings merge the same way: echo cancellation changes, and video stays true.
        assertEquals(listOf(Client.SETTING_EC_AGGRESSIVE, true), listOf(settings["settingEc"], settings["settingVideo"]))
    }

    @Test
    fun requestStateSendsEveryControllerBeforeTheReply() {
        val before = messenger.sentToDart(channel).size
        assertNull(call("requestState"))
        // Without any session, requestState still sends all 21 controller state updates before its
        // null reply.
        assertEquals(21, messenger.sentToDart(channel).drop(before).count { it.method.endsWith("ControllerStateUpdated") })
    }

    // A list's first page once its provider has synchronised
    @Suppress("UNCHECKED_CAST")
    private fun attendees(vararg args: Pair<String, Any?>): List<Map<String, Any?>> {
        // The first call registers the "list" provider. Idling 2 s lets it synchronise, and the
        // second call returns entries up to index 10.
        act("Attendees", Attendees.ACTION_GET_ATTENDEES, "providerTag" to "list", "lastIndex" to 10, *args)
        idle(2)
        val list = act("Attendees", Attendees.ACTION_GET_ATTENDEES, "providerTag" to "list", "lastIndex" to 10, *args)
        return (list as Map<String, Any?>)["attendees"] as List<Map<String, Any?>>
    }

    private fun names(vararg args: Pair<String, Any?>) = attendees(*args).map { it["primaryIdentifier"] }

    @Test
    fun attendeesAreListedFilteredAndActedOn() {
        start("settingAttendeeName" to "me")
        // joinAttendee returns the new attendee's id, which the attendee actions use later.
        val al = JniMeetingBridge.joinAttendee("al", "al@x", false)
        JniMeetingBridge.joinAttendee("Bob", "bob@x", true)
        idle(1)
        assertEquals(mapOf("attendee" to "Bob", "inLobby" to false), sent("onAttendeesControllerAttendeeJoined"))
        // The moderator client first, then moderators, then the others by name
        assertEquals(listOf("me", "Bob", "al"), names())
        // Filter 4 keeps the moderators. The text filter also matches the role label, so "Host"
        // selects both moderators.
        assertEquals(listOf("me", "Bob"), names("filter" to 4))
        assertEquals(listOf("al"), names("textFilter" to "a"))
        assertEquals(listOf("me", "Bob"), names("textFilter" to "Host"))
        act("Attendees", Attendees.ACTION_PERFORM_ATTENDEE_ACTION, "attendeeId" to al, "attendeeAction" to Attendees.ATTENDEE_ACTION_MUTE)
        // Muting an attendee who is on internet audio adds AUDIO_MUTED to AUDIO_VOIP in that
        // attendee's audio flags.
        assertEquals(Attendees.Companion.AttendeeSerializer.AUDIO_VOIP or Attendees.Companion.AttendeeSerializer.AUDIO_MUTED,
            attendees("textFilter" to "al").single()["audio"])
        JniMeetingBridge.leaveAttendee(al)
        idle(1)
        assertEquals(mapOf("attendee" to "al"), sent("onAttendeesControllerAttendeeLeft"))
    }

    @Test
    fun audioSendsDtmf() {
        start()
        act("Audio", 1, "dtmf" to "12#")
        // The DTMF digits reach the voice controller unchanged.
        assertEquals("12#", JniMeetingClient.Instance.get(-1)!!.jniVoiceController.sentDtmf)
    }

    @Test
    fun breakoutRoomsAreSetUpAndAttendeesMoved() {
        start("attrSubConference" to 1)
        val al = JniMeetingBridge.joinAttendee("al", "", false)
        idle()
        // Two rooms are set up with a 60 s timer, and the attendee is moved to room 2 while the
        // rooms are still in setup.
        act("BreakoutRoom", Rooms.ACTION_SETUP_ROOMS, "roomCount" to 2, "timerSeconds" to 60)
        act("BreakoutRoom", Rooms.ACTION_MOVE_PARTICIPANT, "attendeeId" to al, "roomNumber" to 2)
        val rooms = sent("onBreakoutRoomControllerStateUpdated")!!
        assertEquals(Rooms.STATE_SETUP, rooms["state"])
        assertEquals(listOf(1, 2), (rooms["rooms"] as List<*>).map { (it as Map<*, *>)["roomNumber"] })
        assertTrue(JniMeetingClient.Instance.get(-1)!!.jniAttendeeController.attendees.findAttendeeById(al).isInSubConference(2))
    }

    @Test
    fun broadcastPlaysAUrl() {
        start()
        act("Broadcast", 1, "url" to "https://media.example/talk.mp3")
        // The broadcast reports state 2, its URL, the duration set by the bridge, and a position
        // of 3 after 3 s of idling.
        JniMeetingBridge.setBroadcastDuration(600)
        idle(3)
        val broadcast = sent("onBroadcastControllerStateUpdated")!!
        assertEquals(listOf(2, "https://media.example/talk.mp3", 3, 600),
            listOf(broadcast["state"], broadcast["audioUrl"], broadcast["position"], broadcast["duration"]))
    }

    @Test
    fun cameraStartsAndTurns() {
        grant(Manifest.permission.CAMERA)
        start()
        act("Camera", 1)
        act("Camera", 4)
        // Action 1 starts the camera (state 2), action 4 turns it so that facing is 1, and the
        // media state becomes 3.
        assertEquals(listOf(2, 1), sent("onCameraControllerStateUpdated")!!.let { listOf(it["state"], it["facing"]) })
        assertEquals(3, sent("onMediaControllerStateUpdated")!!["media"])
    }

    @Test
    fun videoFollowsAnotherAttendee() {
        start()
        val al = JniMeetingBridge.joinAttendee("al", "", false)
        JniMeetingBridge.setAttendeeVideo(al, true)
        idle(1)
        val video = sent("onVideoControllerStateUpdated")!!
        assertEquals(1, video["streams"])
        // The attendees map is keyed by slot. Slot 1 holds the attendee whose video is on.
        assertEquals("al", ((video["attendees"] as Map<*, *>)[1] as Map<*, *>)["primaryIdentifier"])
        act("Video", 1, "stream" to 1)
        idle(1)
        assertEquals(true, sent("onVideoControllerStateUpdated")!!["streamLocked"])
        // A secure lock has no deadline and outlasts the ordinary one
        act("Video", Video.ACTION_UNLOCK_STREAM)
        idle(1)
        act("Video", Video.ACTION_SECURE_STREAM_LOCK, "stream" to 1)
        // 21 s of idling is meant to outlast the ordinary lock's deadline. The secure lock still
        // holds and reports a timeout of 0.
        idle(21)
        assertEquals(listOf(true, 0L), sent("onVideoControllerStateUpdated")!!.let { listOf(it["streamLocked"], it["streamLockTimeout"]) })
    }

    @Test
    fun chatSendsAndReceives() {
        start()
        val al = JniMeetingBridge.joinAttendee("al", "", false)
        idle()
        // Sending returns true. An incoming public message reports the sender's id and name in the
        // recipient fields.
        assertEquals(true, act("Chat", 1, "text" to "hi all"))
        JniMeetingBridge.sendChatMessage(al, 0, "hello")
        idle()
        val message = sent("onChatControllerMessageReceived")!!
        assertEquals(listOf(false, al, "al", "hello"),
            listOf(message["privacyFlag"], message["recipientId"], message["recipientName"], message["text"]))
    }

    @Test
    fun muteGroupMuteAndLock() {
        start()
        act("Mute", 1)
        assertEquals(2, state("Mute"))
        act("Lock", 1)
        assertEquals(1, state("Lock"))
        // While the meeting is locked, joinAttendee returns 0 and nobody joins. Lock action 2
        // unlocks it.
        assertEquals(0L, JniMeetingBridge.joinAttendee("al", "", false))
        act("Lock", 2)
        val al = JniMeetingBridge.joinAttendee("al", "", false)
        act("GroupMute", 1)
        assertEquals(1, state("GroupMute"))
        // Group mute marks the other attendee as actually muted.
        assertTrue(JniMeetingClient.Instance.get(-1)!!.jniAttendeeController.attendees.findAttendeeById(al).isMuteActual)
    }

    @Test
    fun qaRecordSoftPhoneRecordAndSpeaker() {
        grant(Manifest.permission.RECORD_AUDIO)
        start("attrRecording" to 1)
        act("Qa", 1)
        act("Record", 1)
        act("SoftPhoneRecord", 1, "callId" to "c1", "phoneNumber" to "+15550100", "name" to "Al")
        act("Speaker", 1)
        // Q&A and recording report 1, and soft-phone recording and speaker report 2. The question
        // controller stays at 0 for the host.
        assertEquals(listOf(1, 1, 2, 2), listOf(state("Qa"), state("Record"), state("SoftPhoneRecord"), state("Speaker")))
        assertEquals(0, state("Question"))
    }

    @Test
    fun aParticipantAsksAQuestionAndIsAskedToUnmuteWhenTheGroupMuteEnds() {
        grant(Manifest.permission.RECORD_AUDIO)
        start("pin" to "")
        // A participant (empty PIN) can ask a question only once Q&A is made active on the session
        // controller.
        val session = JniMeetingClient.Instance.get(-1)!!.jniSessionController
        session.setFeatureActive(JniSessionController.FEATURE_QA, true)
        idle()
        act("Question", Question.ACTION_ASK)
        assertEquals(Question.STATE_REQUESTED, state("Question"))
        act("Question", Question.ACTION_WITHDRAW)
        assertEquals(Question.STATE_NONE, state("Question"))

        session.setFeatureActive(JniSessionController.FEATURE_GROUP_MUTE, true)
        idle()
        // During a group mute, unmuting is refused and no unmute request goes out. Ending the
        // group mute sends onMuteControllerUnmuteRequested.
        act("Mute", Mute.ACTION_UNMUTE)
        assertEquals(Mute.STATE_MUTED, state("Mute"))
        assertTrue(messenger.sentToDart(channel).none { it.method == "onMuteControllerUnmuteRequested" })
        session.setFeatureActive(JniSessionController.FEATURE_GROUP_MUTE, false)
        idle()
        assertTrue(messenger.sentToDart(channel).any { it.method == "onMuteControllerUnmuteRequested" })
    }

    @Test
    fun sharingTheDeviceScreenWaitsForTheUsersConsent() {
        start()
        for (agreed in listOf(false, true)) {
            // Each pass leaves the capture controller at 1 while it waits for the user's answer. A
            // refusal returns sharing to inactive, and consent makes it active outbound.
            act("ScreenSharing", Sharing.ACTION_START, "screenSharingMode" to Sharing.SCREEN_SHARING_MODE_DEFAULT)
            assertEquals(1, ScreenCaptureController.getInstance().state)
            val request = shadowOf(controller.get()).nextStartedActivityForResult
            // Delivers the user's answer to the consent screen that the activity started for a
            // result.
            shadowOf(controller.get()).receiveResult(request.intent, if (agreed) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
            idle()
            assertEquals(if (agreed) Sharing.STATE_ACTIVE_OUTBOUND else Sharing.STATE_INACTIVE, state("ScreenSharing"))
        }
        // After consent the capture controller is at 2, and stopping sharing returns it to 0.
        assertEquals(2, ScreenCaptureController.getInstance().state)
        act("ScreenSharing", Sharing.ACTION_STOP)
        assertEquals(0, ScreenCaptureController.getInstance().state)
    }

    @Test
    fun screenSharingWhiteboardAndPromotion() {
        start()
        act("ScreenSharing", Sharing.ACTION_START, "screenSharingMode" to Sharing.SCREEN_SHARING_MODE_WHITEBOARD)
        // An ARGB colour, converted with toInt so that it fits the channel's signed int.
        act("ScreenSharing", Sharing.ACTION_WHITEBOARD_SET_PEN_COLOR, "penColor" to 0xFF00FF00.toInt())
        val sharing = sent("onScreenSharingControllerStateUpdated")!!
        assertEquals(listOf(Sharing.STATE_ACTIVE_OUTBOUND, true, 0xFF00FF00.toInt()),
            listOf(sharing["state"], sharing["whiteboardMode"], sharing["whiteboardPenColor"]))
        act("ScreenSharing", Sharing.ACTION_STOP)
        // The promotion is offered after sharing stops. Accepting it in whiteboard mode starts
        // outbound sharing and clears the prompt.
        JniMeetingBridge.offerScreenSharingPromotion(JniScreenSharingPromotionState.CONFIRMATION)
        idle()
        assertEquals(Sharing.PROMPT_PROMOTION_CONFIRMATION, sent("onScreenSharingControllerStateUpdated")!!["prompt"])
        act("ScreenSharing", Sharing.ACTION_ACCEPT_PROMPT, "screenSharingMode" to Sharing.SCREEN_SHARING_MODE_WHITEBOARD)
        assertEquals(listOf(Sharing.STATE_ACTIVE_OUTBOUND, Sharing.PROMPT_NONE),
            sent("onScreenSharingControllerStateUpdated")!!.let { listOf(it["state"], it["prompt"]) })
    }

    @Test
    fun movingYourselfIntoARoomOffersTheWayBackToMain() {
        start("attrSubConference" to 1)
        act("BreakoutRoom", Rooms.ACTION_SETUP_ROOMS, "roomCount" to 2)
        // Masks the offered actions down to the move-to-main bit.
        val toMain = { sent("onBreakoutRoomControllerStateUpdated")!!["actions"] as Int and Rooms.ACTION_MOVE_SELF_TO_MAIN }
        act("BreakoutRoom", Rooms.ACTION_MOVE_SELF, "roomNumber" to 1)
        assertEquals(Rooms.ACTION_MOVE_SELF_TO_MAIN, toMain())
        act("BreakoutRoom", Rooms.ACTION_MOVE_SELF_TO_MAIN)
        assertEquals(0, toMain())
        // Returning to main sets the client's subConference to 0.
        assertEquals(0, sent("onClientControllerStateUpdated")!!["subConference"])
    }

    @Test
    fun theGalleryPagesThroughTheAttendees() {
        start()
        JniMeetingBridge.joinAttendee("al", "", false)
        JniMeetingBridge.joinAttendee("bo", "", false)
        val first = { ((sent("onVideoControllerStateUpdated")!!["attendees"] as Map<*, *>)[1] as Map<*, *>)["primaryIdentifier"] }
        // With a page size of 1, slot 1 shows the first other attendee. Rewinding by 1 moves the
        // next one into that slot.
        act("Video", Video.ACTION_SHOW_GALLERY_VIEW, "pageSize" to 1)
        idle(1)
        assertEquals("al", first())
        act("Video", Video.ACTION_REWIND_SLOTS, "delta" to 1)
        idle(1)
        assertEquals("bo", first())
    }

    @Test
    fun softPhoneRecordingStopsAndTheBridgeWarnsAndFails() {
        start()
        act("SoftPhoneRecord", SoftPhoneRecord.ACTION_START, "callId" to "c1")
        act("SoftPhoneRecord", SoftPhoneRecord.ACTION_STOP)
        // Stopping returns soft-phone recording to READY. A recording that fails on the bridge
        // also ends in READY, after the warning and failure texts are forwarded.
        assertEquals(SoftPhoneRecord.STATE_READY, state("SoftPhoneRecord"))
        act("SoftPhoneRecord", SoftPhoneRecord.ACTION_START, "callId" to "c2")
        JniMeetingBridge.warnRecording(true, "call recorded")
        idle()
        assertEquals(mapOf("message" to "call recorded"), sent("onClientControllerRecordingWarning"))
        JniMeetingBridge.failRecording(true, "call not recorded")
        idle()
        assertEquals(mapOf("message" to "call not recorded"), sent("onClientControllerRecordingFailure"))
        assertEquals(SoftPhoneRecord.STATE_READY, state("SoftPhoneRecord"))
    }

    @Test
    fun theSpeakerFollowsTheRouteTurnedOnByJoiningWithVideo() {
        start()
        // Joining with video turns the speaker route on, and deactivating is the action offered.
        assertEquals(listOf(Speaker.STATE_ON, Speaker.ACTION_DEACTIVATE),
            sent("onSpeakerControllerStateUpdated")!!.let { listOf(it["state"], it["actions"]) })
        act("Speaker", Speaker.ACTION_DEACTIVATE)
        assertEquals(Speaker.STATE_OFF, state("Speaker"))
    }

    @Test
    fun bridgeEventsReachDart() {
        start("attrRecording" to 1)
        val al = JniMeetingBridge.joinAttendee("al", "", false)
        act("Qa", 1)
        act("Record", 1)
        JniMeetingBridge.setAttendeeQuestion(al, true)
        JniMeetingBridge.warnRecording(false, "recorded")
        JniMeetingBridge.changePin("4321")
        idle()
        assertEquals(mapOf("attendee" to "al"), sent("onAttendeesControllerAttendeeQuestion"))
        assertEquals(mapOf("message" to "recorded"), sent("onClientControllerRecordingWarning"))
        assertEquals("4321", sent("onClientControllerStateUpdated")!!["pin"])
        JniMeetingBridge.failRecording(false, "not recorded")
        // Ringing that ends without a disconnect tells Dart that the wait for attendees timed out.
        // The later terminateRinging(true) disconnects with the client reason.
        JniMeetingBridge.terminateRinging(false)
        idle()
        assertEquals(mapOf("message" to "not recorded"), sent("onClientControllerRecordingFailure"))
        // A failed recording resets the record controller to 0.
        assertEquals(0, state("Record"))
        assertTrue(messenger.sentToDart(channel).any { it.method == "onClientControllerWaitingAttendeesTimeout" })
        JniMeetingBridge.terminateRinging(true)
        idle()
        assertEquals(Client.DISCONNECT_REASON_CLIENT, sent("onClientControllerDisconnect")!!["reason"])
    }

    /**
     * Masks the screen-sharing actions currently offered to the given bits, so that 0 means none
     * of them is offered.
     */
    private fun offered(actions: Int) = sent("onScreenSharingControllerStateUpdated")!!["actions"] as Int and actions

    private val screenSharing get() = JniMeetingClient.Instance.get(-1)!!.jniScreenSharingController

    /**
     * Sends pointer down, move and up, with x = y = points[i] for each step. For example, line(1,
     * 2, 3) records the points 1,1,2,2,3,3.
     */
    private fun line(vararg points: Int) = listOf(Sharing.ACTION_WHITEBOARD_POINTER_DOWN, Sharing.ACTION_WHITEBOARD_POINTER_MOVE,
        Sharing.ACTION_WHITEBOARD_POINTER_UP).forEachIndexed { i, action -> act("ScreenSharing", action, "pointerX" to points[i], "pointerY" to points[i]) }

    @Test
    fun aWhiteboardLineIsDrawnUndoneRedoneAndClearedAndArrowsRemoved() {
        start()
        act("ScreenSharing", Sharing.ACTION_START, "screenSharingMode" to Sharing.SCREEN_SHARING_MODE_WHITEBOARD)
        val undoRedo = Sharing.ACTION_WHITEBOARD_UNDO or Sharing.ACTION_WHITEBOARD_REDO
        line(1, 2, 3)
        assertEquals(listOf(1, 1, 2, 2, 3, 3), screenSharing.whiteboardLines.single().points.toList())
        // After one line only undo is offered, after an undo only redo, and after a redo undo
        // again.
        assertEquals(Sharing.ACTION_WHITEBOARD_UNDO, offered(undoRedo))
        act("ScreenSharing", Sharing.ACTION_WHITEBOARD_UNDO)
        assertEquals(Sharing.ACTION_WHITEBOARD_REDO, offered(undoRedo))
        act("ScreenSharing", Sharing.ACTION_WHITEBOARD_REDO)
        assertEquals(Sharing.ACTION_WHITEBOARD_UNDO, offered(undoRedo))

        act("ScreenSharing", Sharing.ACTION_WHITEBOARD_SET_PAINTER_MODE, "painterMode" to Sharing.WHITEBOARD_PAINTER_MODE_ARROW)
        line(4, 5, 6)
        assertEquals(Sharing.ACTION_WHITEBOARD_REMOVE_ARROWS, offered(Sharing.ACTION_WHITEBOARD_REMOVE_ARROWS))
        // Removing the client's arrows leaves only the pen line and keeps undo offered. Clearing
        // the whole drawing then offers neither undo nor redo.
        act("ScreenSharing", Sharing.ACTION_WHITEBOARD_REMOVE_ARROWS, "removeClientArrowsOnly" to true)
        assertEquals(listOf(Sharing.WHITEBOARD_PAINTER_MODE_PEN), screenSharing.whiteboardLines.map { it.mode })
        assertEquals(Sharing.ACTION_WHITEBOARD_UNDO, offered(undoRedo or Sharing.ACTION_WHITEBOARD_REMOVE_ARROWS))
        act("ScreenSharing", Sharing.ACTION_WHITEBOARD_CLEAR, "clearClientDrawingOnly" to false)
        assertEquals(0, offered(undoRedo))
        act("ScreenSharing", Sharing.ACTION_WHITEBOARD_SET_SIZE, "whiteboardWidth" to 1280, "whiteboardHeight" to 720)
        act("ScreenSharing", Sharing.ACTION_TAKE_SNAPSHOT)
        // Setting the size and taking a snapshot are applied even with an empty drawing.
        assertEquals(listOf(0, 1280, 720, 1), screenSharing.let { listOf(it.whiteboardLines.size, it.whiteboardWidth, it.whiteboardHeight, it.snapshotCount) })
    }

    @Test
    fun aSharedScreenIsSnappedAndItsControlStartedStoppedAndTakenBack() {
        start()
        val control = Sharing.ACTION_START_REMOTE_CONTROL or Sharing.ACTION_STOP_REMOTE_CONTROL or Sharing.ACTION_TAKE_BACK_CONTROL
        val al = JniMeetingBridge.joinAttendee("al", "", false)
        JniMeetingBridge.setAttendeeScreenSharing(al, true)
        idle()
        // A snapshot is allowed while another attendee is sharing a screen.
        act("ScreenSharing", Sharing.ACTION_TAKE_SNAPSHOT)
        assertEquals(1, screenSharing.snapshotCount)
        JniMeetingBridge.offerScreenSharingPromotion(JniScreenSharingPromotionState.CONTROL_CONFIRMATION)
        idle()
        assertEquals(Sharing.ACTION_START_REMOTE_CONTROL, offered(control))
        act("ScreenSharing", Sharing.ACTION_START_REMOTE_CONTROL)
        // Starting remote control clears the prompt and offers only stop. Stopping it offers none
        // of the control actions.
        assertEquals(listOf(Sharing.ACTION_STOP_REMOTE_CONTROL, Sharing.PROMPT_NONE),
            listOf(offered(control), sent("onScreenSharingControllerStateUpdated")!!["prompt"]))
        act("ScreenSharing", Sharing.ACTION_STOP_REMOTE_CONTROL)
        assertEquals(0, offered(control))

        act("ScreenSharing", Sharing.ACTION_START)
        JniMeetingBridge.offerScreenSharingPromotion(JniScreenSharingPromotionState.REMOTE_CONTROL_CONFIRMATION)
        idle()
        // Accepting the remote-control confirmation while sharing one's own screen offers taking
        // control back, and taking it back clears the offer.
        act("ScreenSharing", Sharing.ACTION_ACCEPT_PROMPT)
        assertEquals(Sharing.ACTION_TAKE_BACK_CONTROL, offered(control))
        act("ScreenSharing", Sharing.ACTION_TAKE_BACK_CONTROL)
        assertEquals(0, offered(control))
    }

    @Test
    fun screenSharingActionsNotOfferedAreDropped() {
        start()
        act("ScreenSharing", Sharing.ACTION_TAKE_SNAPSHOT)
        act("ScreenSharing", Sharing.ACTION_START)
        act("ScreenSharing", Sharing.ACTION_WHITEBOARD_SET_SIZE, "whiteboardWidth" to 1280, "whiteboardHeight" to 720)
        line(1, 2, 3)
        // While nothing is shown as a whiteboard, the snapshot, sizing and drawing actions are not
        // offered, and all are dropped.
        assertEquals(listOf(0, 0, 0), screenSharing.let { listOf(it.snapshotCount, it.whiteboardWidth, it.whiteboardLines.size) })
    }

    @Test
    fun theCaptureEndsAndItsServiceStopsWhenTheBridgeClosesTheMeeting() {
        start()
        act("ScreenSharing", Sharing.ACTION_START)
        val request = shadowOf(controller.get()).nextStartedActivityForResult
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        // Robolectric records service starts without running them, so the capture service is
        // created and started here by hand.
        Robolectric.buildService(ScreenCaptureService::class.java).create().startCommand(0, 1)
        assertEquals(ScreenCaptureController.STATE_CAPTURING, ScreenCaptureController.getInstance().state)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains the queue of stopped services, so the read at the end sees the stop caused by
        // closing the session.
        while (app.nextStoppedService != null) { }
        // A session closed by the bridge ends the capture (idle state) and stops the capture
        // service.
        JniMeetingBridge.closeSession(JniMeetingClient.SessionCloseReason.REASON_BRIDGE, "Ended by the host")
        idle()
        assertEquals(ScreenCaptureController.STATE_IDLE, ScreenCaptureController.getInstance().state)
        assertEquals(ScreenCaptureService::class.java.name, app.nextStoppedService.component!!.className)
    }
}

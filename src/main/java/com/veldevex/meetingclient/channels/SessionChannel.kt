/*
 * Bridges a meeting session's native controllers to Flutter over one method channel, carrying
 * traffic both ways. Each controller is an anonymous subclass whose callbacks turn its current
 * fields into a map and push it to Dart with invokeMethod. Calls from Dart go through
 * handleRequest, which reads an integer "action" plus typed parameters and hands them to the
 * matching controller's performAction; the result goes back to Dart through result.success. The
 * shared methodChannel is set in doInitialize and cleared in doDestroy, and every push goes
 * through it with a null check. That means pushes made before initialization or after destruction
 * are dropped without any error.
 */
package com.veldevex.meetingclient.channels

import com.veldevex.meetingclient.session.AttendeesSessionController
import com.veldevex.meetingclient.session.AttributesSessionController
import com.veldevex.meetingclient.session.AudioSessionController
import com.veldevex.meetingclient.session.BreakoutRoomSessionController
import com.veldevex.meetingclient.session.BroadcastSessionController
import com.veldevex.meetingclient.session.CameraSessionController
import com.veldevex.meetingclient.session.CastSessionController
import com.veldevex.meetingclient.session.ChatSessionController
import com.veldevex.meetingclient.session.ClientSessionController
import com.veldevex.meetingclient.session.GroupMuteSessionController
import com.veldevex.meetingclient.session.HoldSessionController
import com.veldevex.meetingclient.session.LockSessionController
import com.veldevex.meetingclient.session.MediaSessionController
import com.veldevex.meetingclient.session.MuteSessionController
import com.veldevex.meetingclient.session.QaSessionController
import com.veldevex.meetingclient.session.QuestionSessionController
import com.veldevex.meetingclient.session.RecordSessionController
import com.veldevex.meetingclient.session.ScreenSharingSessionController
import com.veldevex.meetingclient.session.SoftPhoneRecordSessionController
import com.veldevex.meetingclient.session.SpeakerSessionController
import com.veldevex.meetingclient.session.VideoSessionController
import com.veldevex.meetingclient.ui.activities.FlutterActivity
import com.telvovia.commonlib.utils.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Owns 21 session controllers and the single MethodChannel they share. The Channel base class
 * calls doInitialize and doDestroy, and the reading helpers used below, such as readIntArgument
 * and readOptionalBoolArgument, also come from it. Dart reaches the attributes and media
 * controllers only through pushed state, because handleRequest has no perform route for either of
 * them.
 */
class SessionChannel(flutterActivity: FlutterActivity):
    Channel(flutterActivity) {

    /**
     * Null until doInitialize runs and null again after doDestroy. Every controller callback calls
     * methodChannel?.invokeMethod, so an event raised while this is null is lost and not queued. A
     * later requestState call is the only way for Dart to catch up.
     */
    private var methodChannel:MethodChannel? = null

    /**
     * Pushes list-level state on each update, plus one event for each attendee change (join,
     * leave, talk, question). Each event carries the attendee as the String that the controller
     * hands over.
     */
    private val attendeesSessionController = object : AttendeesSessionController() {
        override fun onStateUpdated() {
            methodChannel?.invokeMethod("onAttendeesControllerStateUpdated", mapOf(
                "state" to state,
                "actions" to actions
            ))
        }
        // The Kotlin parameter isInLobby is sent under the key "inLobby", so Dart code must read
        // that key and not the parameter name.
        override fun onAttendeeJoined(attendee: String, isInLobby: Boolean) {
            methodChannel?.invokeMethod("onAttendeesControllerAttendeeJoined", mapOf(
                "attendee" to attendee,
                "inLobby" to isInLobby
            ))
        }

        override fun onAttendeeLeft(attendee: String) {
            methodChannel?.invokeMethod("onAttendeesControllerAttendeeLeft", mapOf(
                "attendee" to attendee
            ))
        }

        override fun onAttendeeTalk(attendee: String) {
            methodChannel?.invokeMethod("onAttendeesControllerAttendeeTalk", mapOf(
                "attendee" to attendee
            ))
        }

        override fun onAttendeeQuestion(attendee: String) {
            methodChannel?.invokeMethod("onAttendeesControllerAttendeeQuestion", mapOf(
                "attendee" to attendee
            ))
        }
    }

    /**
     * Flattens the meeting attributes into one map with an "attr" prefix on each key. The same key
     * names, from attrShowAttendees through attrVideo, are read back in readClientActionParams.
     * Dart can therefore echo a received value under the same key when it performs a client
     * action.
     */
    private val attributesSessionController = object : AttributesSessionController() {
        override fun onStateUpdated() {
            methodChannel?.invokeMethod("onAttributesControllerStateUpdated", mapOf(
                "state" to state,
                "actions" to actions,
                "attrShowAttendees" to showAttendees,
                "attrAnnounceAttendeesCount" to announceAttendeesCount,
                "attrEntryExitTones" to entryExitTones,
                "attrAskJobCode" to askJobCode,
                "attrChat" to chat,
                "attrChatPolicy" to chatPolicy,
                "attrRecording" to recording,
                "attrLobby" to lobby,
                "attrStartWait" to startWait,
                "attrStopWait" to stopWait,
                "attrSubConference" to subConference,
                "attrScreenSharing" to screenSharing,
                "attrVideo" to video
            ))
        }
    }

    /**
     * Sends audio state and actions whenever they change, and separately reports a failure to open
     * the microphone.
     */
    private val audioSessionController = object : AudioSessionController() {
        override fun onStateUpdated() {
            methodChannel?.invokeMethod("onAudioControllerStateUpdated", mapOf(
                "state" to state,
                "actions" to actions
            ))
        }

        // The method is sent with null arguments, so Dart gets only the event name and no details
        // about the error.
        override fun onMicrophoneAccessError() {
            methodChannel?.invokeMethod("onAudioControllerMicrophoneAccessError", null)
        }
    }

    /**
     * Sends breakout room state together with a serialized room list, since the room objects
     * themselves cannot go over the channel.
     */
    private val breakoutRoomSessionController = object : BreakoutRoomSessionController() {
        // Turns one room into a map with three keys. Each value goes through as the room holds it,
        // so a null customName arrives in Dart as null.
        private fun serializeRoom(room: SessionBreakoutRoom): Map<String, Any?> {
            return mapOf(
                "roomNumber" to room.roomNumber,
                "timeoutAt" to room.timeoutAt,
                "customName" to room.customName
            )
        }

        // Maps the rooms one by one and keeps their order. An empty room list produces an empty
        // list, never null, so Dart always receives a list under "rooms".
        private fun serializeRooms(rooms: List<SessionBreakoutRoom>): List<Any?> {
            val list: MutableList<Any?> = ArrayList()
            for (room in rooms) {
                list.add(serializeRoom(room))
            }
            return list
        }

        // The rooms are serialized again on every state update, so Dart always receives the full
        // current list rather than only what changed.
        override fun onStateUpdated() {
            methodChannel?.invokeMethod(
                "onBreakoutRoomControllerStateUpdated", mapOf(
                    "state" to state,
                    "actions" to actions,
                    "rooms" to serializeRooms(rooms)
                )
            )
        }
    }

    /**
     * Sends the broadcast URLs together with duration and position in one map. Dart must take
     * playback progress from "position" in this event, because no other event carries it.
     */
    private val broadcastSessionController = object : BroadcastSessionController() {
        override fun onStateUpdated() {
            methodChannel?.invokeMethod("onBroadcastControllerStateUpdated", mapOf(
                "state" to state,
                "actions" to actions,
                "audioUrl" to audioUrl,
                "screenSharingUrl" to screenSharingUrl,
                "duration" to duration,
                "position" to position
            ))
        }
    }

    /**
     * Adds "facing" to the usual state and actions, so the camera direction is reported as part of
     * every state update.
     */
    private val cameraSessionController = object : CameraSessionController() {
        override fun onStateUpdated() {
            methodChannel?.invokeMethod("onCameraControllerStateUpdated", mapOf(
                "state" to state,
                "actions" to actions,
                "facing" to facing
            ))
        }
    }

    private val castSessionController = object : CastSessionController() {
        override fun onStateUpdated() {
            methodChannel?.invokeMethod("onCastControllerStateUpdated", mapOf(
                "state" to state,
                "actions" to actions
            ))
        }
    }

    /**
     * Sends chat state on change, and one event for each received message.
     */
    private val chatSessionController = object : ChatSessionController() {
        override fun onStateUpdated() {
            methodChannel?.invokeMethod("onChatControllerStateUpdated", mapOf(
                "state" to state,
                "actions" to actions
            ))
        }

        override fun onMessageReceived(
            id: Long,
            privacyFlag: Boolean,
            recipientId: Long,
            recipientSubscriptionId: String,
            recipientName: String,
            text: String,
            time: Long
        ) {
            // The message id is sent as decimal text, so id 42 arrives as the String "42".
            // recipientId and time remain numeric, so Dart has to handle the two kinds of value
            // differently.
            methodChannel?.invokeMethod("onChatControllerMessageReceived", mapOf(
                "id" to "$id",
                "privacyFlag" to privacyFlag,
                "recipientId" to recipientId,
                "recipientSubscriptionId" to recipientSubscriptionId,
                "recipientName" to recipientName,
                "text" to text,
                "time" to time
            ))
        }
    }

    /**
     * Carries the connection-level session fields plus one-off client events such as disconnect,
     * lobby decisions, password prompts and recording problems.
     */
    private val clientSessionController = object : ClientSessionController() {
        override fun onStateUpdated() {
            // conferenceId, sessionId and attendeeId are sent as text through string templates. A
            // sessionId of 123, for example, reaches Dart as "123" and not as an integer.
            methodChannel?.invokeMethod("onClientControllerStateUpdated", mapOf(
                "state" to state,
                "actions" to actions,
                "role" to role,
                "conferenceId" to "$conferenceId",
                "sessionId" to "$sessionId",
                "attendeeId" to "$attendeeId",
                "subConference" to subConference,
                "pin" to pin,
                "reaction" to reaction,
                "flags" to flags,
                "timeLimitDuration" to timeLimitDuration,
                "timeLimitTimeLeft" to timeLimitTimeLeft
            ))
        }

        // The event name ends in "Disconnect", not "Disconnected". The Dart handler must match
        // this exact spelling, or the disconnect notice is never handled.
        override fun onDisconnected(reason: Int, bridgeReason: String?, isMeaningfulMeeting: Boolean) {
            methodChannel?.invokeMethod("onClientControllerDisconnect", mapOf(
                "reason" to reason,
                "bridgeReason" to bridgeReason,
                "meaningfulMeeting" to isMeaningfulMeeting
            ))
        }

        override fun onRecordingWarning(text: String) {
            methodChannel?.invokeMethod("onClientControllerRecordingWarning", mapOf(
                "message" to text
            ))
        }

        override fun onRecordingFailure(text: String) {
            methodChannel?.invokeMethod("onClientControllerRecordingFailure", mapOf(
                "message" to text
            ))
        }

        // Soft phone warnings and failures use the same Flutter method names and the same
        // "message" key as meeting recording events. Dart therefore receives identical payloads
        // and cannot tell which recorder raised them.
        override fun onSoftPhoneRecordingWarning(text: String) {
            methodChannel?.invokeMethod("onClientControllerRecordingWarning", mapOf(
                "message" to text
            ))
        }

        override fun onSoftPhoneRecordingFailure(text: String) {
            methodChannel?.invokeMethod("onClientControllerRecordingFailure", mapOf(
                "message" to text
            ))
        }

        override fun onWaitingAttendeesTimeout() {
            methodChannel?.invokeMethod("onClientControllerWaitingAttendeesTimeout", null)
        }

        // resubmissionAllowed tells Dart whether it may offer to enter the password again. A new
        // password goes back through the "password" argument of a client action.
        override fun onPasswordRequired(resubmissionAllowed: Boolean) {
            methodChannel?.invokeMethod("onClientControllerPasswordRequired", mapOf(
                "resubmissionAllowed" to resubmissionAllowed
            ))
        }

        override fun onLobbyAdmit() {
            methodChannel?.invokeMethod("onClientControllerLobbyAdmit", null)
        }

        override fun onLobbyReject() {
            methodChannel?.invokeMethod("onClientControllerLobbyReject", null)
        }
    }

    /**
     * The controllers from here to the speaker controller send only state and actions. Of these,
     * only mute adds an extra event, unmute requested.
     */
    private val groupMuteSessionController = object : GroupMuteSessionController() {
        override fun onStateUpdated() {
            methodChannel?.invokeMethod("onGroupMuteControllerStateUpdated", mapOf(
                "state" to state,
                "actions" to actions
            ))
        }
    }

    private val holdSessionController = object : HoldSessionController() {
        override fun onStateUpdated() {
            methodChannel?.invokeMethod("onHoldControllerStateUpdated", mapOf(
                "state" to state,
                "actions" to actions
            ))
        }
    }

    private val lockSessionController = object : LockSessionController() {
        override fun onStateUpdated() {
            methodChannel?.invokeMethod("onLockControllerStateUpdated", mapOf(
                "state" to state,
                "actions" to actions
            ))
        }
    }

    private val mediaSessionController = object : MediaSessionController() {
        override fun onStateUpdated() {
            methodChannel?.invokeMethod("onMediaControllerStateUpdated", mapOf(
                "state" to state,
                "actions" to actions,
                "media" to media
            ))
        }
    }

    private val muteSessionController = object : MuteSessionController() {
        override fun onStateUpdated() {
            methodChannel?.invokeMethod("onMuteControllerStateUpdated", mapOf(
                "state" to state,
                "actions" to actions
            ))
        }

        // Sent with null arguments, so it only signals that an unmute was requested. Dart decides
        // what to do next and answers through performMuteControllerAction.
        override fun onUnmuteRequested() {
            methodChannel?.invokeMethod("onMuteControllerUnmuteRequested", null)
        }
    }

    private val qaSessionController = object : QaSessionController() {
        override fun onStateUpdated() {
            methodChannel?.invokeMethod("onQaControllerStateUpdated", mapOf(
                "state" to state,
                "actions" to actions
            ))
        }
    }

    private val questionSessionController = object : QuestionSessionController() {
        override fun onStateUpdated() {
            methodChannel?.invokeMethod("onQuestionControllerStateUpdated", mapOf(
                "state" to state,
                "actions" to actions
            ))
        }
    }

    private val recordSessionController = object : RecordSessionController() {
        override fun onStateUpdated() {
            methodChannel?.invokeMethod("onRecordControllerStateUpdated", mapOf(
                "state" to state,
                "actions" to actions
            ))
        }
    }

    /**
     * Reads whiteboard and prompt values through getter methods at the moment of the update, so
     * every push is a snapshot taken at that time.
     */
    private val screenSharingSessionController = object : ScreenSharingSessionController() {
        override fun onStateUpdated() {
            methodChannel?.invokeMethod("onScreenSharingControllerStateUpdated", mapOf(
                "state" to state,
                "actions" to actions,
                "whiteboardMode" to isWhiteboardModeActive(),
                "whiteboardCollaboration" to isWhiteboardCollaborationEnabled(),
                "whiteboardPainterAvailable" to isWhiteboardPainterAvailable(),
                "whiteboardPainterMode" to getWhiteboardPainterMode(),
                "whiteboardPenColor" to getWhiteboardPenColor(),
                "prompt" to getPrompt()
            ))
        }
    }

    /**
     * Its warnings and failures reach Dart through the client controller's recording events, not
     * through this controller.
     */
    private val softPhoneRecordSessionController = object : SoftPhoneRecordSessionController() {
        override fun onStateUpdated() {
            methodChannel?.invokeMethod("onSoftPhoneRecordControllerStateUpdated", mapOf(
                "state" to state,
                "actions" to actions
            ))
        }
    }

    private val speakerSessionController = object : SpeakerSessionController() {
        override fun onStateUpdated() {
            methodChannel?.invokeMethod("onSpeakerControllerStateUpdated", mapOf(
                "state" to state,
                "actions" to actions
            ))
        }
    }

    /**
     * Sends the stream layout with the attendees mapped to each slot; the two helpers below turn
     * attendee objects into channel-safe maps.
     */
    private val videoSessionController = object : VideoSessionController() {
        // Copies six attendee fields into a map. Their values are passed through without
        // conversion.
        fun serializeAttendee(attendee: Attendee):Map<String, Any?> {
            return mapOf(
                "id" to attendee.id,
                "primaryIdentifier" to attendee.primaryIdentifier,
                "secondaryIdentifier" to attendee.secondaryIdentifier,
                "audio" to attendee.audio,
                "reaction" to attendee.reaction,
                "state" to attendee.state
            )
        }

        // Keeps every key, including slots whose attendee is null. For example, {0: A, 1: null}
        // becomes {0: {id, ...}, 1: null}, so Dart can still see that slot 1 exists but is empty.
        fun serializeAttendees(attendees: Map<Int, Attendee?>): Map<Int, Any?> {
            val map = mutableMapOf<Int, Any?>()
            for (attendee in attendees) {
                map[attendee.key] = attendee.value?.let { serializeAttendee(it) }
            }
            return map
        }

        // "streams" goes to the channel without changes, so it has to be a type the standard
        // message codec can encode. The attendees map is the only part converted first.
        override fun onStateUpdated() {
            methodChannel?.invokeMethod("onVideoControllerStateUpdated", mapOf(
                "state" to state,
                "actions" to actions,
                "streams" to streams,
                "attendees" to serializeAttendees(attendees),
                "streamLocked" to streamLocked,
                "streamLockTimeout" to streamLockTimeout,
                "feedEnabled" to isFeedEnabled,
                "viewLayout" to viewLayout
            ))
        }
    }

    /**
     * Creates the channel first, then the handler, then initializes the controllers. Any state a
     * controller pushes while it initializes therefore finds a live channel instead of being
     * dropped.
     */
    override fun doInitialize(flutterEngine: FlutterEngine) {
        methodChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL
        )
        // Every inbound call goes through handleRequest. Exceptions thrown there, including the
        // ones the parameter readers log and rethrow, are turned into a Flutter error reply so
        // that Dart always gets an answer.
        methodChannel?.setMethodCallHandler { methodCall, result ->
            try {
                handleRequest(methodCall, result)
            } catch (ex: Exception) {
                // Falls back to an empty name when the method is null, so the log line can still
                // be written.
                LOGGER.e("Failed to process flutter request [${methodCall.method ?: ""}]: $ex")
                // Replies with the fixed code "error" and the exception's message, and no details.
                // If the message is null, Dart receives a null message.
                result?.error("error", ex.message, null)
            }
        }

        // Controllers are initialized in the same order they are listed in
        // handleRequestStateMethod and in doDestroy.
        attendeesSessionController.initialize()
        attributesSessionController.initialize()
        audioSessionController.initialize()
        breakoutRoomSessionController.initialize()
        broadcastSessionController.initialize()
        cameraSessionController.initialize()
        castSessionController.initialize()
        chatSessionController.initialize()
        clientSessionController.initialize()
        groupMuteSessionController.initialize()
        holdSessionController.initialize()
        lockSessionController.initialize()
        mediaSessionController.initialize()
        muteSessionController.initialize()
        qaSessionController.initialize()
        questionSessionController.initialize()
        recordSessionController.initialize()
        screenSharingSessionController.initialize()
        softPhoneRecordSessionController.initialize()
        speakerSessionController.initialize()
        videoSessionController.initialize()
    }

    /**
     * Reverses doInitialize but clears the channel first. Callbacks that fire while the
     * controllers are being destroyed then find a null channel and do nothing.
     */
    override fun doDestroy() {
        this.methodChannel = null

        // The controllers keep existing after destroy, so requestState can still reach them. Their
        // pushes are ignored until doInitialize sets a new channel.
        attendeesSessionController.destroy()
        attributesSessionController.destroy()
        audioSessionController.destroy()
        breakoutRoomSessionController.destroy()
        broadcastSessionController.destroy()
        cameraSessionController.destroy()
        castSessionController.destroy()
        chatSessionController.destroy()
        clientSessionController.destroy()
        groupMuteSessionController.destroy()
        holdSessionController.destroy()
        lockSessionController.destroy()
        mediaSessionController.destroy()
        muteSessionController.destroy()
        qaSessionController.destroy()
        questionSessionController.destroy()
        recordSessionController.destroy()
        screenSharingSessionController.destroy()
        softPhoneRecordSessionController.destroy()
        speakerSessionController.destroy()
        videoSessionController.destroy()
    }

    /**
     * Turns each Dart method name into one controller call and returns the controller's result
     * through result.success. Argument reading happens inside the same expression, so a failed
     * read throws before performAction is called.
     */
    private fun handleRequest(methodCall: MethodCall?, result: MethodChannel.Result?) {
        // A null call gets a not-implemented reply, not an error, so Dart still receives an
        // answer.
        if (methodCall == null) {
            result?.notImplemented()
            return
        }

        // Inbound method names are logged only when both verboseLogging is on and the logger
        // allows debug output.
        if (verboseLogging && Log.isLoggingAllowed(Log.DEBUG)) {
            LOGGER.i("Inbound msg: ${methodCall.method}")
        }
        // Controllers without an ActionParams type get only the "action" integer. Any unknown
        // method name falls through to notImplemented.
        when (methodCall.method) {
            "requestState" -> result?.success(handleRequestStateMethod(methodCall))
            "performAttendeesControllerAction" -> result?.success(attendeesSessionController.performAction(
                readIntArgument(methodCall, "action"),
                readAttendeesActionParams(methodCall)))
            "performAudioControllerAction" -> result?.success(audioSessionController.performAction(
                readIntArgument(methodCall, "action"),
                readAudioActionParams(methodCall)))
            "performBreakoutRoomControllerAction" -> result?.success(breakoutRoomSessionController.performAction(
                readIntArgument(methodCall, "action"),
                readBreakoutRoomActionParams(methodCall)))
            "performBroadcastControllerAction" -> result?.success(broadcastSessionController.performAction(
                readIntArgument(methodCall, "action"),
                readBroadcastActionParams(methodCall)))
            "performCameraControllerAction" -> result?.success(cameraSessionController.performAction(
                readIntArgument(methodCall, "action"),
                readCameraSessionActionParams(methodCall)))
            "performCastControllerAction" -> result?.success(castSessionController.performAction(readIntArgument(methodCall, "action")))
            "performChatControllerAction" -> result?.success(chatSessionController.performAction(
                readIntArgument(methodCall, "action"),
                readChatActionParams(methodCall))
            )
            "performClientControllerAction" -> result?.success(clientSessionController.performAction(
                readIntArgument(methodCall, "action"),
                readClientActionParams(methodCall)))
            "performGroupMuteControllerAction" -> result?.success(groupMuteSessionController.performAction(readIntArgument(methodCall, "action")))
            "performHoldControllerAction" -> result?.success(holdSessionController.performAction(readIntArgument(methodCall, "action")))
            "performLockControllerAction" -> result?.success(lockSessionController.performAction(readIntArgument(methodCall, "action")))
            "performMuteControllerAction" -> result?.success(muteSessionController.performAction(readIntArgument(methodCall, "action")))
            "performQaControllerAction" -> result?.success(qaSessionController.performAction(readIntArgument(methodCall, "action")))
            "performQuestionControllerAction" -> result?.success(questionSessionController.performAction(readIntArgument(methodCall, "action")))
            "performRecordControllerAction" -> result?.success(recordSessionController.performAction(readIntArgument(methodCall, "action")))
            "performScreenSharingControllerAction" -> result?.success(screenSharingSessionController.performAction(
                readIntArgument(methodCall, "action"),
                readScreenSharingActionParams(methodCall)))
            "performSoftPhoneRecordControllerAction" -> result?.success(softPhoneRecordSessionController.performAction(
                readIntArgument(methodCall, "action"),
                readSoftPhoneRecordActionParams(methodCall)
                )
            )
            "performSpeakerControllerAction" -> result?.success(speakerSessionController.performAction(
                readIntArgument(methodCall, "action")))
            "performVideoControllerAction" -> result?.success(videoSessionController.performAction(
                readIntArgument(methodCall, "action"),
                readVideoActionParams(methodCall)))
            else -> result?.notImplemented()
        }
    }

    // Pushes the current state of every controller to the Flutter side.
    private fun handleRequestStateMethod(methodCall: MethodCall): Any? {
        // Each onStateUpdated call sends its own invokeMethod event, so one requestState produces
        // 21 pushes. If the channel is null, none of them is sent.
        attendeesSessionController.onStateUpdated()
        attributesSessionController.onStateUpdated()
        audioSessionController.onStateUpdated()
        breakoutRoomSessionController.onStateUpdated()
        broadcastSessionController.onStateUpdated()
        cameraSessionController.onStateUpdated()
        castSessionController.onStateUpdated()
        chatSessionController.onStateUpdated()
        clientSessionController.onStateUpdated()
        groupMuteSessionController.onStateUpdated()
        holdSessionController.onStateUpdated()
        lockSessionController.onStateUpdated()
        mediaSessionController.onStateUpdated()
        muteSessionController.onStateUpdated()
        qaSessionController.onStateUpdated()
        questionSessionController.onStateUpdated()
        recordSessionController.onStateUpdated()
        screenSharingSessionController.onStateUpdated()
        softPhoneRecordSessionController.onStateUpdated()
        speakerSessionController.onStateUpdated()
        videoSessionController.onStateUpdated()

        // The reply to requestState carries no data. Dart has to take the state from the events
        // listed above, not from this return value.
        return null
    }

    /**
     * Reads every attendees field on each call, whatever the action is. The Dart key
     * "subConferenceNumber" fills the field subConferenceId, so Dart must send it under that key.
     */
    private fun readAttendeesActionParams(methodCall: MethodCall): AttendeesSessionController.ActionParams {
        try {
            return AttendeesSessionController.ActionParams(
                providerTag = readStringArgument(methodCall, "providerTag"),
                providerSource = readIntArgument(methodCall, "providerSource"),
                firstIndex = readIntArgument(methodCall, "firstIndex"),
                lastIndex = readIntArgument(methodCall, "lastIndex"),
                filter = readIntArgument(methodCall, "filter"),
                textFilter = readStringArgument(methodCall, "textFilter"),
                reactionFilter = readIntArgument(methodCall, "reactionFilter"),
                subConferenceFilter = readIntArrayArgument(methodCall, "subConferenceFilter"),
                attendeeId = readLongArgument(methodCall, "attendeeId"),
                attendeeAction = readIntArgument(methodCall, "attendeeAction"),
                customName = readStringArgument(methodCall, "customName"),
                subConferenceId = readIntArgument(methodCall, "subConferenceNumber"),
                role = readIntArgument(methodCall, "role")
            )
        }
        catch(ex: Exception) {
            // Logs and then rethrows, so the failure also reaches the handler in doInitialize.
            // There it is logged a second time and sent to Dart as an error.
            LOGGER.e("Failed to parse attendees action params", ex)
            throw ex
        }
    }
    
    /**
     * Reads only the DTMF string for audio actions.
     */
    private fun readAudioActionParams(methodCall: MethodCall): AudioSessionController.ActionParams {
        try {
            return AudioSessionController.ActionParams(
                dtmf = readStringArgument(methodCall, "dtmf")
            )
        }
        catch(ex: Exception) {
            LOGGER.e("Failed to parse attendees action params", ex)
            throw ex
        }
    }

    /**
     * The Dart list "attendeeIds" fills the field attendeesId. The single attendeeId is read
     * separately, so Dart can send both in one call.
     */
    private fun readBreakoutRoomActionParams(methodCall: MethodCall): BreakoutRoomSessionController.ActionParams {
        try {
            return BreakoutRoomSessionController.ActionParams(
                roomCount = readIntArgument(methodCall, "roomCount"),
                attendeeId = readLongArgument(methodCall, "attendeeId"),
                attendeesId = readLongArrayArgument(methodCall, "attendeeIds"),
                roomNumber = readIntArgument(methodCall, "roomNumber"),
                allowSwitchingRooms = readBoolArgument(methodCall, "allowSwitchingRooms"),
                timerSeconds = readIntArgument(methodCall, "timerSeconds"),
                randomlyAssignAttendees = readBoolArgument(methodCall, "randomlyAssignAttendees"),
                customName = readStringArgument(methodCall, "customName")
            )
        }
        catch(ex: Exception) {
            LOGGER.e("Failed to parse breakout room action params", ex)
            throw ex
        }
    }

    /**
     * Reads the broadcast source, the credentials and the seek position together. Dart should send
     * all four keys that an action needs.
     */
    private fun readBroadcastActionParams(methodCall: MethodCall): BroadcastSessionController.ActionParams {
        try {
            return BroadcastSessionController.ActionParams(
                url = readStringArgument(methodCall, "url"),
                screenSharing = readBoolArgument(methodCall, "screenSharing"),
                password = readStringArgument(methodCall, "password"),
                position = readIntArgument(methodCall, "position"))
        }
        catch(ex: Exception) {
            LOGGER.e("Failed to parse broadcast action params", ex)
            throw ex
        }
    }

    /**
     * The bundle-asset flag is read under "virtualBackgroundBundleAsset". The client action reads
     * its own flag under a different key, "virtualBackgroundAsset".
     */
    private fun readCameraSessionActionParams(methodCall: MethodCall): CameraSessionController.ActionParams {
        try {
            return CameraSessionController.ActionParams(
                virtualBackgroundType = readIntArgument(methodCall, "virtualBackgroundType"),
                virtualBackgroundFile = readStringArgument(methodCall, "virtualBackgroundFile"),
                virtualBackgroundBundleAsset = readBoolArgument(methodCall, "virtualBackgroundBundleAsset")
            )
        }
        catch(ex: Exception) {
            LOGGER.e("Failed to parse camera session action params", ex)
            throw ex
        }
    }

    /**
     * Reads the message text and the numeric recipientId. The recipient goes out as a number,
     * while received message ids come back as text.
     */
    private fun readChatActionParams(methodCall: MethodCall): ChatSessionController.ActionParams {
        try {
            return ChatSessionController.ActionParams(
                text = readStringArgument(methodCall, "text"),
                recipientId = readLongArgument(methodCall, "recipientId")
            )
        }
        catch(ex: Exception) {
            LOGGER.e("Failed to parse chat action params", ex)
            throw ex
        }
    }

    /**
     * Builds the full connection request in one call. Fixed fields use the plain readers, while
     * attributes, settings and the virtual background use the optional readers, so Dart can leave
     * out any of those groups.
     */
    private fun readClientActionParams(methodCall: MethodCall): ClientSessionController.ActionParams {
        try {
            // The attr keys match the ones sent in onAttributesControllerStateUpdated, and the
            // setting keys are read only here.
            return ClientSessionController.ActionParams(
                appName = readStringArgument(methodCall, "appName"),
                token = readStringArgument(methodCall, "token"),
                phoneNumber = readStringArgument(methodCall, "phoneNumber"),
                callbackPhoneNumber = readStringArgument(methodCall, "callbackPhoneNumber"),
                accessCode = readStringArgument(methodCall, "accessCode"),
                pin = readStringArgument(methodCall, "pin"),
                sbcUrl = readStringArgument(methodCall, "sbcUrl"),
                gatewayUrl = readStringArgument(methodCall, "gatewayUrl"),
                chatEnabled = readBoolArgument(methodCall, "chatEnabled"),
                audioRequired = readBoolArgument(methodCall, "audioRequired"),
                microphoneRequired = readBoolArgument(methodCall, "microphoneRequired"),
                cameraRequired = readBoolArgument(methodCall, "cameraRequired"),
                phoneMode = readBoolArgument(methodCall, "phoneMode"),
                password = readStringArgument(methodCall, "password"),
                reaction = readIntArgument(methodCall, "reaction"),
                durationCountUpMode = readIntArgument(methodCall, "durationCountUpMode"),
                attrShowAttendees = readOptionalBoolArgument(methodCall, "attrShowAttendees"),
                attrAnnounceAttendeesCount = readOptionalBoolArgument(methodCall, "attrAnnounceAttendeesCount"),
                attrEntryExitTones = readOptionalBoolArgument(methodCall, "attrEntryExitTones"),
                attrAskJobCode = readOptionalBoolArgument(methodCall, "attrAskJobCode"),
                attrChat = readOptionalIntArgument(methodCall, "attrChat"),
                attrChatPolicy = readOptionalIntArgument(methodCall, "attrChatPolicy"),
                attrRecording = readOptionalIntArgument(methodCall, "attrRecording"),
                attrLobby = readOptionalIntArgument(methodCall, "attrLobby"),
                attrStartWait = readOptionalIntArgument(methodCall, "attrStartWait"),
                attrStopWait = readOptionalIntArgument(methodCall, "attrStopWait"),
                attrSubConference = readOptionalIntArgument(methodCall, "attrSubConference"),
                attrScreenSharing = readOptionalIntArgument(methodCall, "attrScreenSharing"),
                attrVideo = readOptionalIntArgument(methodCall, "attrVideo"),
                settingAttendeeName = readOptionalStringArgument(methodCall, "settingAttendeeName"),
                settingAttendeeEmail = readOptionalStringArgument(methodCall, "settingAttendeeEmail"),
                settingProducts = readOptionalIntArgument(methodCall, "settingProducts"),
                settingScreenSharing = readOptionalBoolArgument(methodCall, "settingScreenSharing"),
                settingVideo = readOptionalBoolArgument(methodCall, "settingVideo"),
                settingCameraQuality = readOptionalIntArgument(methodCall, "settingCameraQuality"),
                settingNs = readOptionalBoolArgument(methodCall, "settingNs"),
                settingAgc = readOptionalBoolArgument(methodCall, "settingAgc"),
                settingEc = readOptionalIntArgument(methodCall, "settingEc"),
                settingBluetoothProfile = readOptionalIntArgument(methodCall, "settingBluetoothProfile"),
                endMeeting = readBoolArgument(methodCall, "endMeeting"),
                virtualBackgroundType = readOptionalIntArgument(methodCall, "virtualBackgroundType"),
                virtualBackgroundFile = readOptionalStringArgument(methodCall, "virtualBackgroundFile"),
                virtualBackgroundAsset = readOptionalBoolArgument(methodCall, "virtualBackgroundAsset")
            )
        }
        catch(ex: Exception) {
            LOGGER.e("Failed to parse broadcast action params", ex)
            throw ex
        }
    }

    /**
     * Reads whiteboard size, painter settings and the pointer position together. Dart should
     * supply every key that the chosen action uses.
     */
    private fun readScreenSharingActionParams(methodCall: MethodCall): ScreenSharingSessionController.ActionParams {
        try {
            return ScreenSharingSessionController.ActionParams(
                screenSharingMode = readIntArgument(methodCall, "screenSharingMode"),
                whiteboardWidth = readIntArgument(methodCall, "whiteboardWidth"),
                whiteboardHeight = readIntArgument(methodCall, "whiteboardHeight"),
                painterMode = readIntArgument(methodCall, "painterMode"),
                penColor = readIntArgument(methodCall, "penColor"),
                pointerX = readIntArgument(methodCall, "pointerX"),
                pointerY = readIntArgument(methodCall, "pointerY"),
                clearClientDrawingOnly = readBoolArgument(methodCall, "clearClientDrawingOnly"),
                removeClientArrowsOnly = readBoolArgument(methodCall, "removeClientArrowsOnly")
            )
        }
        catch(ex: Exception) {
            LOGGER.e("Failed to parse screen sharing action params", ex)
            throw ex
        }
    }

    /**
     * Reads the call identity and the caller details for a soft phone recording action.
     */
    private fun readSoftPhoneRecordActionParams(methodCall: MethodCall): SoftPhoneRecordSessionController.ActionParams {
        try {
            return SoftPhoneRecordSessionController.ActionParams(
                callId = readStringArgument(methodCall, "callId"),
                phoneNumber = readStringArgument(methodCall, "phoneNumber"),
                name = readStringArgument(methodCall, "name")
            )
        }
        catch(ex: Exception) {
            LOGGER.e("Failed to parse soft phone record action params", ex)
            throw ex
        }
    }

    /**
     * Reads the stream index, page size and paging delta for video actions.
     */
    private fun readVideoActionParams(methodCall: MethodCall): VideoSessionController.ActionParams {
        try {
            return VideoSessionController.ActionParams(
                stream = readIntArgument(methodCall, "stream"),
                pageSize = readIntArgument(methodCall, "pageSize"),
                delta = readIntArgument(methodCall, "delta")
            )
        }
        catch(ex: Exception) {
            LOGGER.e("Failed to parse video action params", ex)
            throw ex
        }
    }

    /**
     * Holds the logger and the channel name. The channel name must match the Dart MethodChannel
     * name exactly, or no calls pass in either direction.
     */
    companion object {
        private val LOGGER = Log.Logger(SessionChannel::class.java)
        private const val CHANNEL = "com.telvovia.meetingclient/sessionChannel"
    }
}

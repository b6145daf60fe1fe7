/*
 * Helpers that the screen sharing session controller runs with the current client. They start and
 * stop sharing and keep the screen capture state in step with outbound default-mode sharing. They
 * also derive the controller's state and allowed action bits, read whiteboard settings and
 * promotion prompts, and dispatch each action to the engine's screen sharing controller. State,
 * actions and prompt checks are written into Ref holders supplied by the caller instead of being
 * returned. The whiteboard and the device screen are two modes of one share, so switching between
 * them always stops and then starts again.
 */
package com.veldevex.meetingclient.session

import com.telvovia.commonlib.screencapture.ScreenCaptureController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniScreenSharingController
import com.telvovia.meetingclient.jni.JniScreenSharingPromotionState
import kotlin.jvm.internal.Ref

// Screen capture states of ScreenCaptureController: 0 idle, 1 permission requested
private const val SCREEN_CAPTURE_IDLE = 0
private const val SCREEN_CAPTURE_REQUESTED = 1

private fun JniScreenSharingController.isOutbound() = state == JniScreenSharingController.STATE_OUTBOUND

private fun JniScreenSharingController.isWhiteboardOutbound() =
    isOutbound() && mode == JniScreenSharingController.MODE_WHITEBOARD

/**
 * The whiteboard shares blank snapshots; the default mode shares the device screen and asks for
 * the screen capture.
 */
private fun startScreenSharing(jniClient: JniMeetingClient, mode: Int, sessionController: ScreenSharingSessionController) {
    val controller = jniClient.jniScreenSharingController
    if (mode == ScreenSharingSessionController.SCREEN_SHARING_MODE_WHITEBOARD) {
        // The snapshot provider is set before start, so the engine has the right source once
        // sharing begins.
        controller.setSnapshotProvider(sessionController.dummySnapshotProvider)
        controller.start(JniScreenSharingController.MODE_WHITEBOARD)
    } else {
        controller.setSnapshotProvider(sessionController.screenCaptureSnapshotProvider)
        controller.start(JniScreenSharingController.MODE_DEFAULT)
        // The capture is requested only from idle, so a capture already requested or running is
        // left as it is.
        if (ScreenCaptureController.getInstance().state == SCREEN_CAPTURE_IDLE) {
            ScreenCaptureController.getInstance().state = SCREEN_CAPTURE_REQUESTED
        }
    }
}

private fun stopScreenSharing(jniClient: JniMeetingClient) {
    val controller = jniClient.jniScreenSharingController
    // Read before stop, while the state and mode still describe the share being ended.
    val capturing = controller.isOutbound() && controller.mode == JniScreenSharingController.MODE_DEFAULT
    controller.stop()
    if (capturing) {
        // Only a device screen share uses the capture, so stopping a whiteboard share leaves the
        // capture state untouched.
        ScreenCaptureController.getInstance().state = SCREEN_CAPTURE_IDLE
    }
}

/**
 * The screen capture has ended or was refused: sharing the device screen stops with it.
 */
internal fun screenCaptureControllerAction(jniClient: JniMeetingClient) {
    val controller = jniClient.jniScreenSharingController
    // Whiteboard sharing does not use the capture and carries on. The capture state itself is not
    // reset here.
    if (controller.isOutbound() && controller.mode == JniScreenSharingController.MODE_DEFAULT) {
        controller.stop()
    }
}

internal fun destroyJniAction(jniClient: JniMeetingClient) {
    // Sharing stops before the snapshot provider is cleared, so an active share is never left
    // without a provider.
    stopScreenSharing(jniClient)
    jniClient.jniScreenSharingController.setSnapshotProvider(null)
}

internal fun updateScreenSharingStateAction(jniClient: JniMeetingClient, state: Ref.IntRef) {
    val controller = jniClient.jniScreenSharingController
    // Example: an inbound share with FLAG_PAUSED set reads as STATE_PAUSED_INBOUND. States not
    // listed read as STATE_INACTIVE.
    val paused = controller.stateFlags and JniScreenSharingController.FLAG_PAUSED != 0
    state.element = when (controller.state) {
        JniScreenSharingController.STATE_INBOUND ->
            if (paused) ScreenSharingSessionController.STATE_PAUSED_INBOUND else ScreenSharingSessionController.STATE_ACTIVE_INBOUND
        JniScreenSharingController.STATE_OUTBOUND ->
            if (paused) ScreenSharingSessionController.STATE_PAUSED_OUTBOUND else ScreenSharingSessionController.STATE_ACTIVE_OUTBOUND
        JniScreenSharingController.STATE_NOT_ALLOWED_BY_SUBSCRIPTION -> ScreenSharingSessionController.STATE_NOT_ALLOWED_BY_SUBSCRIPTION
        JniScreenSharingController.STATE_NOT_ALLOWED_BY_BRIDGE -> ScreenSharingSessionController.STATE_NOT_ALLOWED_BY_BRIDGE
        JniScreenSharingController.STATE_NOT_ENABLED -> ScreenSharingSessionController.STATE_NOT_ENABLED
        else -> ScreenSharingSessionController.STATE_INACTIVE
    }
}

/**
 * Starting takes over from a remote presenter; the presenter stops, pauses (or resumes) and
 * switches the whiteboard on and off, and the whiteboard presenter sets collaboration, pen,
 * painter mode and size, draws, clears, undoes and redoes what there is, and removes the arrows
 * there are. A pending promotion can be accepted or declined. A shared screen can be snapped; the
 * control offered to the client can be started and then stopped, the one a remote attendee took
 * taken back.
 */
internal fun updateActionsAction(jniClient: JniMeetingClient, actions: Ref.IntRef) {
    val controller = jniClient.jniScreenSharingController
    var result = 0
    // Start is offered while idle or while another attendee presents. The not-allowed and
    // not-enabled states offer none of these base actions.
    when (controller.state) {
        JniScreenSharingController.STATE_INACTIVE, JniScreenSharingController.STATE_INBOUND ->
            result = ScreenSharingSessionController.ACTION_START
        JniScreenSharingController.STATE_OUTBOUND -> {
            // PAUSE covers both directions, because performJniAction resumes when already paused.
            result = ScreenSharingSessionController.ACTION_STOP or ScreenSharingSessionController.ACTION_PAUSE
            result = result or if (controller.mode == JniScreenSharingController.MODE_WHITEBOARD) {
                ScreenSharingSessionController.ACTION_WHITEBOARD_MODE_DEACTIVATE or
                        ScreenSharingSessionController.ACTION_WHITEBOARD_SET_PEN_COLOR or
                        ScreenSharingSessionController.ACTION_WHITEBOARD_SET_PAINTER_MODE or
                        ScreenSharingSessionController.ACTION_WHITEBOARD_SET_SIZE or
                        ScreenSharingSessionController.ACTION_WHITEBOARD_POINTER_DOWN or
                        ScreenSharingSessionController.ACTION_WHITEBOARD_POINTER_MOVE or
                        ScreenSharingSessionController.ACTION_WHITEBOARD_POINTER_UP or
                        ScreenSharingSessionController.ACTION_WHITEBOARD_CLEAR or
                        (if (controller.whiteboardLines.isNotEmpty()) ScreenSharingSessionController.ACTION_WHITEBOARD_UNDO else 0) or
                        (if (controller.canWhiteboardRedo()) ScreenSharingSessionController.ACTION_WHITEBOARD_REDO else 0) or
                        (if (controller.whiteboardLines.any { it.mode == JniScreenSharingController.WHITEBOARD_PAINTER_MODE_ARROW })
                            ScreenSharingSessionController.ACTION_WHITEBOARD_REMOVE_ARROWS else 0) or
                        // Exactly one collaboration action is offered: the one that flips the
                        // current setting. Undo, redo and remove arrows appear only when there is
                        // something for them to act on.
                        if (controller.isWhiteboardCollaborationEnabled) ScreenSharingSessionController.ACTION_WHITEBOARD_COLLABORATION_DISABLE
                        else ScreenSharingSessionController.ACTION_WHITEBOARD_COLLABORATION_ENABLE
            } else {
                // A device screen presenter may switch to the whiteboard.
                ScreenSharingSessionController.ACTION_WHITEBOARD_MODE_ACTIVATE
            }
        }
    }
    // Accept and decline are offered together for any pending promotion state.
    if (controller.promotionState.state != JniScreenSharingPromotionState.NONE) {
        result = result or ScreenSharingSessionController.ACTION_ACCEPT_PROMPT or ScreenSharingSessionController.ACTION_DECLINE_PROMPT
    }
    // A snapshot needs a share in either direction.
    if (controller.state == JniScreenSharingController.STATE_INBOUND || controller.isOutbound()) {
        result = result or ScreenSharingSessionController.ACTION_TAKE_SNAPSHOT
    }
    if (controller.promotionState.state == JniScreenSharingPromotionState.CONTROL_CONFIRMATION) {
        result = result or ScreenSharingSessionController.ACTION_START_REMOTE_CONTROL
    }
    // The remote control flags are checked apart from the sharing state, so these actions can be
    // added in any state.
    if (controller.stateFlags and JniScreenSharingController.FLAG_REMOTE_CONTROLLING != 0) {
        result = result or ScreenSharingSessionController.ACTION_STOP_REMOTE_CONTROL
    }
    if (controller.stateFlags and JniScreenSharingController.FLAG_REMOTE_CONTROLLED != 0) {
        result = result or ScreenSharingSessionController.ACTION_TAKE_BACK_CONTROL
    }
    actions.element = result
}

/**
 * Whiteboard mode and painter availability use the same test: an outbound whiteboard share.
 */
internal fun updateWhiteboardModeAction(jniClient: JniMeetingClient): Boolean =
    jniClient.jniScreenSharingController.isWhiteboardOutbound()

internal fun updateWhiteboardCollaborationAction(jniClient: JniMeetingClient): Boolean =
    jniClient.jniScreenSharingController.isWhiteboardCollaborationEnabled

internal fun updateWhiteboardPainterModeAction(jniClient: JniMeetingClient): Int =
    jniClient.jniScreenSharingController.whiteboardPainterMode

internal fun updateWhiteboardPenColorAction(jniClient: JniMeetingClient): Int =
    jniClient.jniScreenSharingController.whiteboardPenColor

internal fun updateWhiteboardPainterAvailabilityAction(jniClient: JniMeetingClient): Boolean =
    jniClient.jniScreenSharingController.isWhiteboardOutbound()

/**
 * Writes whether the current promotion state equals the given one. Each prompt function below
 * checks a single state.
 */
private fun promotionStateIs(jniClient: JniMeetingClient, state: Int, result: Ref.BooleanRef) {
    result.element = jniClient.jniScreenSharingController.promotionState.state == state
}

internal fun promptPromotionConfirmationAction(jniClient: JniMeetingClient, result: Ref.BooleanRef) =
    promotionStateIs(jniClient, JniScreenSharingPromotionState.CONFIRMATION, result)

internal fun promptPromotionControlConfirmationAction(jniClient: JniMeetingClient, result: Ref.BooleanRef) =
    promotionStateIs(jniClient, JniScreenSharingPromotionState.CONTROL_CONFIRMATION, result)

internal fun promptPromotionAcceptanceAction(jniClient: JniMeetingClient, result: Ref.BooleanRef) =
    promotionStateIs(jniClient, JniScreenSharingPromotionState.ACCEPTANCE, result)

internal fun promptPromotionRemoteControlConfirmationAction(jniClient: JniMeetingClient, result: Ref.BooleanRef) =
    promotionStateIs(jniClient, JniScreenSharingPromotionState.REMOTE_CONTROL_CONFIRMATION, result)

internal fun promptPromotionCancellationAction(jniClient: JniMeetingClient, result: Ref.BooleanRef) =
    promotionStateIs(jniClient, JniScreenSharingPromotionState.CANCELLED, result)

internal fun promptPromotionTimeoutAction(jniClient: JniMeetingClient, result: Ref.BooleanRef) =
    promotionStateIs(jniClient, JniScreenSharingPromotionState.TIMED_OUT, result)

internal fun promptPromotionRemoteControlCancellationAction(jniClient: JniMeetingClient, result: Ref.BooleanRef) =
    promotionStateIs(jniClient, JniScreenSharingPromotionState.REMOTE_CONTROL_CANCELLED, result)

/**
 * The pending prompts, in the order of the arguments.
 */
internal fun combinePrompts(
    confirm: Boolean,
    confirmControlling: Boolean,
    offerControlling: Boolean,
    controllable: Boolean,
    cancelled: Boolean,
    timedOut: Boolean,
    controllableCancelled: Boolean
): List<Int> {
    // takeIf keeps a prompt only when its flag is true, and listOfNotNull drops the rest. For
    // example, only cancelled and timedOut true gives cancellation, then timeout.
    return listOfNotNull(
        ScreenSharingSessionController.PROMPT_PROMOTION_CONFIRMATION.takeIf { confirm },
        ScreenSharingSessionController.PROMPT_PROMOTION_CONTROL_CONFIRMATION.takeIf { confirmControlling },
        ScreenSharingSessionController.PROMPT_PROMOTION_ACCEPTANCE.takeIf { offerControlling },
        ScreenSharingSessionController.PROMPT_PROMOTION_REMOTE_CONTROL_CONFIRMATION.takeIf { controllable },
        ScreenSharingSessionController.PROMPT_PROMOTION_CANCELLATION.takeIf { cancelled },
        ScreenSharingSessionController.PROMPT_PROMOTION_TIMEOUT.takeIf { timedOut },
        ScreenSharingSessionController.PROMPT_PROMOTION_REMOTE_CONTROL_CANCELLATION.takeIf { controllableCancelled }
    )
}

// Runs the engine call with the pair of values (coordinates, size) Dart sent
private fun withPair(first: Int?, second: Int?, call: (Int, Int) -> Unit) {
    // A pair with either value missing is ignored, so a half-given pointer or size does nothing.
    if (first != null && second != null) {
        call(first, second)
    }
}

internal fun performJniAction(
    jniClient: JniMeetingClient,
    action: Int,
    params: ScreenSharingSessionController.ActionParams?,
    controller: ScreenSharingSessionController
) {
    val screenSharing = jniClient.jniScreenSharingController
    // No check against the action set is made here. Values not listed do nothing, and params only
    // supply the values some actions need.
    when (action) {
        ScreenSharingSessionController.ACTION_START ->
            startScreenSharing(jniClient, params?.screenSharingMode ?: ScreenSharingSessionController.SCREEN_SHARING_MODE_DEFAULT, controller)
        ScreenSharingSessionController.ACTION_STOP -> stopScreenSharing(jniClient)
        ScreenSharingSessionController.ACTION_PAUSE ->
            if (screenSharing.stateFlags and JniScreenSharingController.FLAG_PAUSED != 0) screenSharing.resume() else screenSharing.pause()
        // The engine call used to accept depends on the controller's current prompt. Every prompt
        // except the two presenter promotions is accepted in the default mode.
        ScreenSharingSessionController.ACTION_ACCEPT_PROMPT -> when (controller.getPrompt()) {
            // A presenter promotion starts sharing the way ACTION_START would
            ScreenSharingSessionController.PROMPT_PROMOTION_CONFIRMATION,
            ScreenSharingSessionController.PROMPT_PROMOTION_ACCEPTANCE -> {
                // The mode comes from params as it does for ACTION_START, defaulting to the device
                // screen.
                val mode = params?.screenSharingMode ?: ScreenSharingSessionController.SCREEN_SHARING_MODE_DEFAULT
                screenSharing.declinePromotion()
                startScreenSharing(jniClient, mode, controller)
            }
            else -> screenSharing.acceptPromotion(JniScreenSharingController.MODE_DEFAULT)
        }
        ScreenSharingSessionController.ACTION_DECLINE_PROMPT -> screenSharing.declinePromotion()
        ScreenSharingSessionController.ACTION_WHITEBOARD_MODE_ACTIVATE -> {
            // Stopping first resets the capture if the device screen was shared, so the whiteboard
            // does not keep it.
            stopScreenSharing(jniClient)
            startScreenSharing(jniClient, ScreenSharingSessionController.SCREEN_SHARING_MODE_WHITEBOARD, controller)
        }
        ScreenSharingSessionController.ACTION_WHITEBOARD_MODE_DEACTIVATE -> {
            // After the whiteboard stops, default sharing starts and requests the capture again
            // from idle.
            stopScreenSharing(jniClient)
            startScreenSharing(jniClient, ScreenSharingSessionController.SCREEN_SHARING_MODE_DEFAULT, controller)
        }
        ScreenSharingSessionController.ACTION_WHITEBOARD_COLLABORATION_ENABLE -> screenSharing.isWhiteboardCollaborationEnabled = true
        ScreenSharingSessionController.ACTION_WHITEBOARD_COLLABORATION_DISABLE -> screenSharing.isWhiteboardCollaborationEnabled = false
        // Missing values leave the pen color and painter mode as they are.
        ScreenSharingSessionController.ACTION_WHITEBOARD_SET_PEN_COLOR -> params?.penColor?.let { screenSharing.whiteboardPenColor = it }
        ScreenSharingSessionController.ACTION_WHITEBOARD_SET_PAINTER_MODE -> params?.painterMode?.let { screenSharing.whiteboardPainterMode = it }
        ScreenSharingSessionController.ACTION_WHITEBOARD_SET_SIZE ->
            withPair(params?.whiteboardWidth, params?.whiteboardHeight, screenSharing::setWhiteboardSize)
        ScreenSharingSessionController.ACTION_WHITEBOARD_POINTER_DOWN -> withPair(params?.pointerX, params?.pointerY, screenSharing::whiteboardPointerDown)
        ScreenSharingSessionController.ACTION_WHITEBOARD_POINTER_MOVE -> withPair(params?.pointerX, params?.pointerY, screenSharing::whiteboardPointerMove)
        ScreenSharingSessionController.ACTION_WHITEBOARD_POINTER_UP -> withPair(params?.pointerX, params?.pointerY, screenSharing::whiteboardPointerUp)
        // Only the client's drawing is cleared when the flag is exactly true; null counts as
        // false.
        ScreenSharingSessionController.ACTION_WHITEBOARD_CLEAR -> screenSharing.whiteboardClear(params?.clearClientDrawingOnly == true)
        ScreenSharingSessionController.ACTION_WHITEBOARD_UNDO -> screenSharing.whiteboardUndo()
        ScreenSharingSessionController.ACTION_WHITEBOARD_REDO -> screenSharing.whiteboardRedo()
        // Only the client's arrows are removed when the flag is exactly true; null counts as
        // false.
        ScreenSharingSessionController.ACTION_WHITEBOARD_REMOVE_ARROWS -> screenSharing.whiteboardRemoveArrows(params?.removeClientArrowsOnly == true)
        ScreenSharingSessionController.ACTION_TAKE_SNAPSHOT -> screenSharing.takeSnapshot()
        ScreenSharingSessionController.ACTION_START_REMOTE_CONTROL -> screenSharing.startRemoteControl()
        ScreenSharingSessionController.ACTION_STOP_REMOTE_CONTROL -> screenSharing.stopRemoteControl()
        ScreenSharingSessionController.ACTION_TAKE_BACK_CONTROL -> screenSharing.takeBackControl()
    }
}

package com.veldevex.meetingclient.session

import android.graphics.Color
import com.telvovia.commonlib.screencapture.ScreenCaptureController
import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniScreenSharingController
import com.telvovia.meetingclient.jni.JniScreenSharingPromotionState
import com.telvovia.meetingclient.jni.model.Session
import kotlin.jvm.internal.Ref

/**
 * Can be used to get information about session's screen sharing, provide screen sharing control: start, stop, pause screen sharing;
 * accept or decline prompt, take screen snapshot.
 *
 * Screen sharing session controller extends [SessionController]. Check it for additional
 * information about session controllers.
 *
 * Possible screen sharing states:
 *
 *  - [.STATE_INACTIVE],
 *  - [.STATE_ACTIVE_INBOUND],
 *  - [.STATE_ACTIVE_OUTBOUND],
 *  - [.STATE_PAUSED_INBOUND],
 *  - [.STATE_PAUSED_OUTBOUND],
 *  - [.STATE_NOT_ALLOWED_BY_SUBSCRIPTION],
 *  - [.STATE_NOT_ALLOWED_BY_BRIDGE],
 *  - [.STATE_NOT_ENABLED].
 *
 * Current state can be acquired by calling [.getState]. Check [.STATE_INACTIVE], [.STATE_ACTIVE_INBOUND],
 * [.STATE_ACTIVE_OUTBOUND], [.STATE_PAUSED_INBOUND], [.STATE_PAUSED_OUTBOUND], [.STATE_NOT_ALLOWED_BY_SUBSCRIPTION],
 * [.STATE_NOT_ALLOWED_BY_BRIDGE], [.STATE_NOT_ENABLED] for details.
 *
 * Possible screen sharing actions:
 *
 *  - [.ACTION_ACCEPT_PROMPT],
 *  - [.ACTION_DECLINE_PROMPT],
 *  - [.ACTION_START_REMOTE_CONTROL],
 *  - [.ACTION_STOP_REMOTE_CONTROL],
 *  - [.ACTION_TAKE_BACK_CONTROL],
 *  - [.ACTION_TAKE_SNAPSHOT],
 *  - [.ACTION_PAUSE],
 *  - [.ACTION_START],
 *  - [.ACTION_STOP],
 *  - [.ACTION_WHITEBOARD_MODE_ACTIVATE],
 *  - [.ACTION_WHITEBOARD_MODE_DEACTIVATE],
 *  - [.ACTION_WHITEBOARD_COLLABORATION_ENABLE],
 *  - [.ACTION_WHITEBOARD_COLLABORATION_DISABLE],
 *  - [.ACTION_WHITEBOARD_SET_SIZE],
 *  - [.ACTION_WHITEBOARD_SET_PEN_COLOR],
 *  - [.ACTION_WHITEBOARD_SET_PAINTER_MODE],
 *  - [.ACTION_WHITEBOARD_CLEAR],
 *  - [.ACTION_WHITEBOARD_UNDO],
 *  - [.ACTION_WHITEBOARD_REDO],
 *  - [.ACTION_WHITEBOARD_POINTER_DOWN],
 *  - [.ACTION_WHITEBOARD_POINTER_UP],
 *  - [.ACTION_WHITEBOARD_POINTER_MOVE],
 *  - [.ACTION_WHITEBOARD_REMOVE_ARROWS].
 *
 * Available action flags can be acquired by calling [.getActions]. Any individual available action can be
 * performed by calling [.performAction].
 */
abstract class ScreenSharingSessionController : SessionController() {

    /**
     * Used to pass custom parameters for [.performAction] call.
     */
    data class ActionParams(
        // Screen sharing mode (ACTION_START)
        val screenSharingMode: Int?,
        // Whiteboard size (ACTION_WHITEBOARD_SET_SIZE)
        val whiteboardWidth: Int?,
        val whiteboardHeight: Int?,
        // Whiteboard painter mode (ACTION_WHITEBOARD_SET_PAINTER_MODE)
        val painterMode: Int?,
        // Whiteboard pen color (ACTION_WHITEBOARD_SET_PEN_COLOR)
        val penColor: Int?,
        // Whiteboard pointer coordinates (ACTION_WHITEBOARD_POINTER_DOWN, ACTION_WHITEBOARD_POINTER_UP, ACTION_WHITEBOARD_POINTER_MOVE)
        val pointerX: Int?,
        val pointerY: Int?,
        // Clear whiteboard (ACTION_WHITEBOARD_CLEAR)
        val clearClientDrawingOnly: Boolean?,
        // Remove arrows (ACTION_WHITEBOARD_REMOVE_ARROWS)
        val removeClientArrowsOnly: Boolean?
    )

    private var _isWhiteboardCollaborationEnabled = false
    private var _isWhiteboardModeActive = false
    private var _isWhiteboardPainterAvailable = false
    private var _whiteboardPainterMode = 0
    private var _whiteboardPenColor = 0
    internal val screenCaptureSnapshotProvider = JniScreenSharingController.ScreenCapturerSnapshotProvider()
    internal val dummySnapshotProvider = JniScreenSharingController.DummySnapshotProvider()
    /**
     * Pending prompt flags are kept in the order they first appeared, with no duplicates. The
     * first element is what getPrompt returns.
     */
    private val _prompts = mutableListOf<Int>()

    private val jniAttendeeControllerListener = object : JniAttendeeController.ListenerImpl() {
        override fun onAttendeeAction(session: Session, action: Int, actionFlags: Int) {
            // Only these attendee actions and flags can affect the screen sharing state
            when (action) {
                // Only attendee actions 0, 1, 2 and 5 are considered. Among those, only events
                // whose actionFlags contain bit 2 or bit 8 trigger a recompute; all other attendee
                // events are ignored.
                JniAttendeeController.ACTION_ADDED, JniAttendeeController.ACTION_REMOVED,
                JniAttendeeController.ACTION_UPDATED, JniAttendeeController.ACTION_MOVED -> {
                    if ((actionFlags and JniAttendeeController.FLAG_CLIENT) != 0 ||
                        (actionFlags and JniAttendeeController.FLAG_MEDIA) != 0) {
                        updateState()
                    }
                }
            }
        }
    }

    private val jniScreenSharingControllerListener = object : JniScreenSharingController.ListenerImpl() {
        override fun onStateChanged(state: Int, flags: Int) {
            updateState()
        }

        override fun onWhiteboardConfigurationChanged() {
            updateState()
        }

        override fun onPromotionStateChanged(state: JniScreenSharingPromotionState) {
            updateState()
        }
    }

    private val screenCaptureControllerListener = ScreenCaptureController.Listener { state: Int ->
        if (state == ScreenCaptureController.STATE_IDLE) {
            withJniClient({ client ->
                screenCaptureControllerAction(client)
            })
        }
    }

    /**
     * Returns whether or not whiteboard mode is active.
     */
    fun isWhiteboardModeActive(): Boolean {
        return _isWhiteboardModeActive
    }

    /**
     * Returns whether or not whiteboard collaboration feature is enabled for whiteboard clients.
     */
    fun isWhiteboardCollaborationEnabled(): Boolean {
        return _isWhiteboardCollaborationEnabled
    }

    /**
     * Returns whether or not whiteboard painter is available.
     */
    fun isWhiteboardPainterAvailable(): Boolean {
        return _isWhiteboardPainterAvailable
    }

    /**
     * Returns current whiteboard painter mode.
     */
    fun getWhiteboardPainterMode(): Int {
        return _whiteboardPainterMode
    }

    /**
     * Returns whiteboard pen color.
     */
    fun getWhiteboardPenColor(): Int {
        return _whiteboardPenColor
    }

    /**
     * Returns the first prompt from current prompts list.
     */
    fun getPrompt(): Int {
        // PROMPT_NONE is returned for an empty list, so callers never have to handle an index
        // error.
        return if (_prompts.isEmpty()) PROMPT_NONE else _prompts[0]
    }

    /**
     * The base class is initialized before any listener is added, so callbacks that trigger
     * updateState arrive only after super.initialize() has run.
     */
    override fun initialize() {
        super.initialize()
        JniMeetingClient.Instance.addAttendeeControllerListener(jniAttendeeControllerListener)
        JniMeetingClient.Instance.addScreenSharingControllerListener(jniScreenSharingControllerListener)
        ScreenCaptureController.getInstance().addListener(screenCaptureControllerListener)
    }

    override fun destroy() {
        super.destroy()
        // Both snapshot providers are stopped before the native client action runs.
        screenCaptureSnapshotProvider.stopSnapshotCapturing()
        dummySnapshotProvider.stopSnapshotCapturing()
        withJniClient(null, null, null, { client ->
            destroyJniAction(client)
        })
        // The listeners are removed only after destroyJniAction. A callback fired during that call
        // can still reach updateState.
        JniMeetingClient.Instance.removeAttendeeControllerListener(jniAttendeeControllerListener)
        JniMeetingClient.Instance.removeScreenSharingControllerListener(jniScreenSharingControllerListener)
        ScreenCaptureController.getInstance().removeListener(screenCaptureControllerListener)
    }

    /**
     * This ORs the prompt flags into one mask, for example [1, 4, 32] gives 37. An empty list
     * gives 0, which equals PROMPT_NONE.
     */
    private fun List<Int>.toBits() = fold(0) { acc, i -> acc or i }

    /**
     * Merges two sets of prompts with preservation of the prompts order.
     */
    private fun mergePrompts(oldPrompts: MutableList<Int>, newPrompts: List<Int>) {
        // 1. Remove prompts that are not in newPrompts
        oldPrompts.removeAll { it !in newPrompts }

        // 2. Add new prompts that are not in oldPrompts
        newPrompts.forEach { prompt ->
            if (prompt !in oldPrompts) {
                // New prompts go to the end, so a prompt raised earlier stays ahead of later ones.
                // A value is added only when it is absent, so _prompts never holds duplicates,
                // even if newPrompts repeats a value.
                oldPrompts.add(prompt)
            }
        }
    }

    /**
     * All values are read before any field is written. Then either every field is committed
     * together or none is. The return value is true only when something changed.
     */
    override fun doUpdateState(): Boolean {
        val state = updateScreenSharingState()
        val actions = updateActions()
        val isWhiteboardModeActive = updateWhiteboardMode()
        val isWhiteboardCollaborationEnabled = updateWhiteboardCollaboration()
        val isWhiteboardPainterAvailable = updateWhiteboardPainterAvailability()
        val whiteboardPainterMode = updateWhiteboardPainterMode()
        val whiteboardPenColor = updateWhiteboardPenColor()
        val prompts = updatePrompts()

        if (_state != state ||
            _actions != actions ||
            _isWhiteboardModeActive != isWhiteboardModeActive ||
            _isWhiteboardCollaborationEnabled != isWhiteboardCollaborationEnabled ||
            _isWhiteboardPainterAvailable != isWhiteboardPainterAvailable ||
            _whiteboardPainterMode != whiteboardPainterMode ||
            _whiteboardPenColor != whiteboardPenColor ||
            _prompts.toBits() != prompts.toBits()) {
            _state = state
            _actions = actions
            _isWhiteboardModeActive = isWhiteboardModeActive
            _isWhiteboardCollaborationEnabled = isWhiteboardCollaborationEnabled
            _isWhiteboardPainterAvailable = isWhiteboardPainterAvailable
            _whiteboardPainterMode = whiteboardPainterMode
            _whiteboardPenColor = whiteboardPenColor
            _actions = actions
            // The list is merged rather than replaced, so prompts that are still pending keep
            // their place and getPrompt keeps returning the same front prompt. For example, old
            // [1, 4] and new [4, 8] become [4, 8].
            mergePrompts(_prompts, prompts)
            return true
        }
        return false
    }

    private fun updateScreenSharingState(): Int {
        // IntRef starts at 0. If the block never runs, the state stays 0, which is STATE_INACTIVE.
        return Ref.IntRef().apply {
            withJniClient(null, null, null, { jniClient ->
                updateScreenSharingStateAction(jniClient, this)
            })
        }.element
    }

    private fun updateActions(): Int {
        // If the block never runs, the actions stay 0, so performAction will accept no action.
        return Ref.IntRef().apply {
            withJniClient({ jniClient ->
                updateActionsAction(jniClient, this)
            })
        }.element
    }

    private fun updateWhiteboardMode(): Boolean {
        // If the call yields null, the mode falls back to false.
        return withJniClient(null, null, { jniClient ->
            updateWhiteboardModeAction(jniClient)
        }) ?: false
    }

    private fun updateWhiteboardCollaboration(): Boolean {
        return withJniClient(null, null, { jniClient ->
            updateWhiteboardCollaborationAction(jniClient)
        }) ?: false
    }

    private fun updateWhiteboardPainterMode(): Int {
        // If the call yields null, the mode falls back to 0, which is WHITEBOARD_PAINTER_MODE_PEN.
        return withJniClient(null, null, { jniClient ->
            updateWhiteboardPainterModeAction(jniClient)
        }) ?: WHITEBOARD_PAINTER_MODE_PEN
    }

    private fun updateWhiteboardPenColor(): Int {
        // If the call yields null, the pen color falls back to Color.BLACK.
        return withJniClient(null, null, { jniClient ->
            updateWhiteboardPenColorAction(jniClient)
        }) ?: Color.BLACK
    }

    private fun updateWhiteboardPainterAvailability(): Boolean {
        return withJniClient(null, null, { jniClient ->
            updateWhiteboardPainterAvailabilityAction(jniClient)
        }) ?: false
    }

    private fun updatePrompts(): List<Int> {
        // Each prompt condition is read in its own client call into its own flag. A flag stays
        // false when its block does not run, so that prompt is left out.
        val confirmRef = Ref.BooleanRef()
        withJniClient({ jniClient ->
            promptPromotionConfirmationAction(jniClient, confirmRef)
        })
        val caseConfirm = confirmRef.element

        val confirmControllingRef = Ref.BooleanRef()
        withJniClient({ jniClient ->
            promptPromotionControlConfirmationAction(jniClient, confirmControllingRef)
        })
        val caseConfirmControlling = confirmControllingRef.element

        val offerControllingRef = Ref.BooleanRef()
        withJniClient({ jniClient ->
            promptPromotionAcceptanceAction(jniClient, offerControllingRef)
        })
        val caseOfferControlling = offerControllingRef.element

        val controllableRef = Ref.BooleanRef()
        withJniClient({ jniClient ->
            promptPromotionRemoteControlConfirmationAction(jniClient, controllableRef)
        })
        val caseControllable = controllableRef.element

        val cancelledRef = Ref.BooleanRef()
        withJniClient({ jniClient ->
            promptPromotionCancellationAction(jniClient, cancelledRef)
        })
        val caseCancelled = cancelledRef.element

        val timedOutRef = Ref.BooleanRef()
        withJniClient({ jniClient ->
            promptPromotionTimeoutAction(jniClient, timedOutRef)
        })
        val caseTimedOut = timedOutRef.element

        val controllableCancelledRef = Ref.BooleanRef()
        withJniClient({ jniClient ->
            promptPromotionRemoteControlCancellationAction(jniClient, controllableCancelledRef)
        })
        val caseControllableCancelled = controllableCancelledRef.element

        return combinePrompts(caseConfirm,
                              caseConfirmControlling,
                              caseOfferControlling,
                              caseControllable,
                              caseCancelled,
                              caseTimedOut,
                              caseControllableCancelled)
    }

    /**
     * Perform one of the available actions.
     *
     * @param action    action to perform
     * @param params    custom parameters
     * @return          null
     */
    fun performAction(action: Int?, params: ActionParams?): Any? {
        // In Kotlin, infix `and` binds tighter than `!=`, so this reads as (_actions and action)
        // != 0. A value holding several flags passes if any one of them is currently available.
        if (action != null && _actions and action != 0) {
            withJniClient({ jniClient ->
                performJniAction(jniClient, action, params, this)
            })
        }
        // The result is always null, whether or not the action was performed.
        return null
    }

    /**
     * The ACTION_ and PROMPT_ values are distinct single bits, so they can be combined into masks
     * and tested with `and`. The STATE_ values are plain values, not bits.
     */
    companion object {
        /**
         * Inactive. This screen sharing state means that there are no active screen sharing sessions.
         */
        const val STATE_INACTIVE = 0

        /**
         * Session is receiving screen sharing data.
         */
        const val STATE_ACTIVE_INBOUND = 1

        /**
         * Session is sending screen sharing data.
         */
        const val STATE_ACTIVE_OUTBOUND = 2

        /**
         * Session's inbound screen sharing data was paused.
         */
        const val STATE_PAUSED_INBOUND = 3

        /**
         * Session's outbound screen sharing data was paused
         */
        const val STATE_PAUSED_OUTBOUND = 4

        /**
         * Inactive. Screen sharing is not allowed by subscription.
         */
        const val STATE_NOT_ALLOWED_BY_SUBSCRIPTION = 5

        /**
         * Inactive. Screen sharing is not allowed by conference bridge.
         */
        const val STATE_NOT_ALLOWED_BY_BRIDGE = 6

        /**
         * Inactive. Screen sharing is not enabled.
         */
        const val STATE_NOT_ENABLED = 8

        /**
         * Accept prompt. See [.getPrompt] for details.
         */
        const val ACTION_ACCEPT_PROMPT = 2097152

        /**
         * Decline prompt. See [.getPrompt] for details.
         */
        const val ACTION_DECLINE_PROMPT = 4194304

        /**
         * Start receiving screen sharing remote control
         */
        const val ACTION_START_REMOTE_CONTROL = 16

        /**
         * Stop receiving screen sharing remote control
         */
        const val ACTION_STOP_REMOTE_CONTROL = 32

        /**
         * Take back controlling from remote screen sharer.
         */
        const val ACTION_TAKE_BACK_CONTROL = 8

        /**
         * Take current screen snapshot.
         */
        const val ACTION_TAKE_SNAPSHOT = 64

        /**
         * Pause session's screen sharing.
         */
        const val ACTION_PAUSE = 4

        /**
         * Start session's screen sharing.
         */
        const val ACTION_START = 1

        /**
         * Stop session's screen sharing.
         */
        const val ACTION_STOP = 2

        /**
         * Activate whiteboard mode.
         */
        const val ACTION_WHITEBOARD_MODE_ACTIVATE = 128

        /**
         * Deactivate whiteboard mode.
         */
        const val ACTION_WHITEBOARD_MODE_DEACTIVATE = 256

        /**
         * Enable whiteboard clients collaboration feature.
         */
        const val ACTION_WHITEBOARD_COLLABORATION_ENABLE =
                512

        /**
         * Disable whiteboard clients collaboration feature.
         */
        const val ACTION_WHITEBOARD_COLLABORATION_DISABLE =
                1024

        /**
         * Resize whiteboard.
         */
        const val ACTION_WHITEBOARD_SET_SIZE = 2048

        /**
         * Change whiteboard painter pen color.
         */
        const val ACTION_WHITEBOARD_SET_PEN_COLOR = 8192

        /**
         * Change whiteboard painter mode.
         */
        const val ACTION_WHITEBOARD_SET_PAINTER_MODE =
                4096

        /**
         * Clear whiteboard
         */
        const val ACTION_WHITEBOARD_CLEAR = 65536

        /**
         * Undo the last line drawing.
         */
        const val ACTION_WHITEBOARD_UNDO = 16384

        /**
         * Redo the last line drawing.
         */
        const val ACTION_WHITEBOARD_REDO = 32768

        /**
         * Whiteboard pointer down.
         */
        const val ACTION_WHITEBOARD_POINTER_DOWN = 262144

        /**
         * Whiteboard pointer up.
         */
        const val ACTION_WHITEBOARD_POINTER_UP = 524288

        /**
         * Whiteboard pointer move.
         */
        const val ACTION_WHITEBOARD_POINTER_MOVE = 1048576

        /**
         * Remove arrows from the whiteboard. See [ActionParams.removeClientArrowsOnly].
         */
        const val ACTION_WHITEBOARD_REMOVE_ARROWS = 131072

        /**
         * Default screen sharing mode.
         */
        const val SCREEN_SHARING_MODE_DEFAULT = 0

        /**
         * Whiteboard screen sharing mode.
         */
        const val SCREEN_SHARING_MODE_WHITEBOARD = 1

        /**
         * There are currently no prompts.
         */
        const val PROMPT_NONE = 0

        /**
         * Prompt to confirm screen sharing promotion.
         */
        const val PROMPT_PROMOTION_CONFIRMATION = 1

        /**
         * Prompt to confirm screen sharing control promotion.
         */
        const val PROMPT_PROMOTION_CONTROL_CONFIRMATION =
                2

        /**
         * Offer to accept screen sharing promotion.
         */
        const val PROMPT_PROMOTION_ACCEPTANCE = 4

        /**
         * Screen sharing promotion timed out.
         */
        const val PROMPT_PROMOTION_TIMEOUT = 16

        /**
         * Prompt to confirm screen sharing remote control promotion.
         */
        const val PROMPT_PROMOTION_REMOTE_CONTROL_CONFIRMATION =
                32

        /**
         * Screen sharing promotion was cancelled.
         */
        const val PROMPT_PROMOTION_CANCELLATION = 8

        /**
         * Screen sharing remote control promotion was cancelled.
         */
        const val PROMPT_PROMOTION_REMOTE_CONTROL_CANCELLATION =
                64

        /**
         * Whiteboard painter mode. Pen can be used to draw lines on the whiteboard.
         */
        const val WHITEBOARD_PAINTER_MODE_PEN = 0

        /**
         * Whiteboard painter mode. Eraser.
         */
        const val WHITEBOARD_PAINTER_MODE_ERASER = 1

        /**
         * Whiteboard painter mode. With this mode it is possible to draw arrows on the whiteboard.
         */
        const val WHITEBOARD_PAINTER_MODE_ARROW = 2
    }
}

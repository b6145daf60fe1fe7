/*
 * Keeps a cached snapshot of breakout-room state (a state value, a bitmask of allowed actions and
 * a room list) read from the native meeting client, and runs room actions against it. initialize
 * registers listeners for sub-conference room changes, session timer events and meeting attribute
 * updates, and each of them calls updateState. doUpdateState rebuilds the snapshot and reports
 * whether it changed. performAction checks a requested action against the cached bitmask before
 * handing it to performActionCallback, and the handle methods turn ActionParams fields into native
 * calls through withJniClient. destroy removes the same listener instances that initialize added.
 */
package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniMeetingAttributes
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniSessionController
import com.telvovia.meetingclient.jni.model.MeetingAttributes

abstract class BreakoutRoomSessionController : SessionController() {

    companion object {
        /**
         * doUpdateState falls back to STATE_INACTIVE whenever the native state query yields null.
         */
        const val STATE_INACTIVE = 0
        const val STATE_READY_FOR_SETUP = 1
        const val STATE_SETUP = 2

        // Action flags are bit masks combined in the actions value
        const val ACTION_SETUP_ROOMS = 1 shl 0
        /**
         * Each flag is its own bit, so ACTION_ADD_ROOM is 2 and ACTION_CLOSE_ROOM is 4, and an
         * actions value of 6 allows both.
         */
        const val ACTION_ADD_ROOM = 1 shl 1
        const val ACTION_CLOSE_ROOM = 1 shl 2
        const val ACTION_CLOSE_ALL_ROOM = 1 shl 3
        const val ACTION_TOGGLE_SWITCH_ROOMS = 1 shl 4
        const val ACTION_SET_ROOM_TIMER = 1 shl 5
        const val ACTION_SET_TIMER_FOR_ALL_ROOMS = 1 shl 6
        const val ACTION_DELETE_ROOM_TIMER = 1 shl 7
        const val ACTION_DELETE_ALL_ROOM_TIMER = 1 shl 8
        const val ACTION_MOVE_SELF = 1 shl 9
        const val ACTION_MOVE_SELF_TO_MAIN = 1 shl 10
        const val ACTION_MOVE_PARTICIPANT = 1 shl 11
        const val ACTION_MOVE_MULTIPLE_PARTICIPANTS = 1 shl 12
        const val ACTION_MOVE_PARTICIPANT_TO_MAIN = 1 shl 13
        const val ACTION_MOVE_MULTIPLE_PARTICIPANTS_TO_MAIN = 1 shl 14

        /**
         * This is bit 15, value 32768, still within the positive range of Int.
         */
        const val ACTION_SET_ROOM_CUSTOM_NAME = 1 shl 15
    }

    /**
     * Data-class equality compares all four fields, so a changed timer or custom name alone makes
     * doUpdateState report a change.
     */
    data class SessionBreakoutRoom(
            val roomNumber: Int,
            var timeoutAt: Long = 0,
            var timerId: Int = 0,
            var customName: String
    )

    /**
     * Callers get a read-only view, and doUpdateState replaces the whole list rather than mutating
     * it.
     */
    val rooms: List<SessionBreakoutRoom>
        get() = _rooms
    private var _rooms: List<SessionBreakoutRoom> = arrayListOf()

    /**
     * Every callback ignores its arguments and triggers a full refresh instead of applying the
     * single event.
     */
    private val jniSessionControllerListener = object : JniSessionController.ListenerImpl() {
        override fun onSubConferenceRoomChanged(ids: IntArray) {
            updateState()
        }

        override fun onSessionSetTimer(timerId: Int, delay: Int, action: String, params: Array<out String>?) {
            updateState()
        }

        override fun onSessionExecTimer(timerId: Int) {
            updateState()
        }

        override fun onSessionDeleteTimer(timerId: Int) {
            updateState()
        }
    }

    private val jniMeetingAttributesListener = object : JniMeetingAttributes.Listener {
        override fun onAttributeUpdated(attribute: MeetingAttributes.Attribute) {
            updateState()
        }
    }

    override fun initialize() {
        super.initialize()
        addJniListeners(attendees = true)

        JniMeetingClient.Instance.addSessionControllerListener(jniSessionControllerListener)
        JniMeetingClient.Instance.addMeetingAttributesListener(jniMeetingAttributesListener)
    }

    override fun destroy() {
        super.destroy()

        JniMeetingClient.Instance.removeSessionControllerListener(jniSessionControllerListener)
        JniMeetingClient.Instance.removeMeetingAttributesListener(jniMeetingAttributesListener)
    }

    override fun doUpdateState(): Boolean {
        // A null result from the query counts as inactive.
        val state = withJniClient(stateQuery()) ?: STATE_INACTIVE

        var actions = 0
        // If the reader never calls back, actions stays 0 and performAction then rejects every
        // request.
        withJniClient(actionsReader { actions = it })

        val roomList = arrayListOf<SessionBreakoutRoom>()
        // A fresh list is filled on each pass, so the old snapshot is never mutated while it is
        // being compared.
        withJniClient(null, null, collectRooms(roomList))

        // The list comparison is element by element via SessionBreakoutRoom equality, so true is
        // returned only when state, actions or any room field differs.
        if (this._state != state ||
                this._actions != actions ||
                this._rooms != roomList) {
            this._state = state
            this._actions = actions
            this._rooms = roomList
            return true
        }

        return false
    }

    data class ActionParams(
            val roomCount: Int?,
            val attendeeId: Long?,
            val attendeesId: LongArray?,
            val roomNumber: Int?,
            val allowSwitchingRooms: Boolean?,
            val timerSeconds: Int?,
            val randomlyAssignAttendees: Boolean?,
            val customName: String?)

    fun performAction(action: Int?, params: ActionParams?): Any? {
        /**
         * Permission is a bitwise AND: with _actions 6, action 4 passes but action 1 gives 0 and
         * returns null. A value with several bits passes if any one of them is allowed.
         */
        if (action != null && (_actions and action) != 0) {
            return withJniClient(null, null, performActionCallback(action, this, params))
        }
        return null
    }

    internal fun handleSetupRooms(params: ActionParams?) {
        val roomCount = params?.roomCount
        val timerSeconds = params?.timerSeconds
        val allowSwitchingRooms = params?.allowSwitchingRooms
        val randomlyAssignAttendees = params?.randomlyAssignAttendees
        // Only counts from 1 through 9 are sent, so 0 or 10 silently does nothing, while the other
        // three values may stay null.
        if (roomCount != null && roomCount >= 1 && roomCount <= 9) {
            withJniClient(null, null, setupRoomsAction(roomCount, timerSeconds, allowSwitchingRooms, randomlyAssignAttendees))
        }
    }

    internal fun handleAddRoom(params: ActionParams?) {
        // The new count comes from the cached snapshot: with 3 rooms cached this requests
        // createRooms(4), so a stale snapshot gives a wrong count.
        withJniClient(null, null, { it.jniSessionController.createRooms(_rooms.size + 1) })
    }

    internal fun handleCloseRoom(params: ActionParams?) {
        val roomNumber = params?.roomNumber
        withJniClient(null, null, closeRoomAction(roomNumber, this))
    }

    internal fun handleCloseAllRoom(params: ActionParams?) {
        withJniClient(null, null, closeAllRoomsAction)
    }

    internal fun handleToggleSwitchRooms(params: ActionParams?) {
        withJniClient(null, null, toggleSwitchRoomsAction)
    }

    internal fun handleSetRoomTimer(params: ActionParams?) {
        val roomNumber = params?.roomNumber
        val timerSeconds = params?.timerSeconds
        // Both values may be null here; they are passed through unchecked.
        withJniClient(null, null, setRoomTimerAction(roomNumber, timerSeconds, showDialog = true))
    }

    internal fun handleSetTimerForAllRooms(params: ActionParams?) {
        val timerSeconds = params?.timerSeconds
        withJniClient(null, null, setTimerForAllRoomsAction(timerSeconds, this, showDialog = true))
    }

    internal fun handleDeleteRoomTimer(params: ActionParams?) {
        val roomNumber = params?.roomNumber
        withJniClient(null, null, deleteRoomTimerAction(roomNumber, this))
    }

    internal fun handleDeleteAllRoomTimer(params: ActionParams?) {
        // Here it is the client; a timerId of 0 means the room has no timer and is skipped.
        withJniClient(null, null, {
            // This relies on the cached timerId values, so timers created since the last refresh
            // are not deleted.
            _rooms.forEach { room ->
                if (room.timerId != 0) it.jniSessionController.deleteTimer(room.timerId)
            }
        })
    }

    internal fun handleMoveSelfAction(params: ActionParams?) {
        val roomNumber = params?.roomNumber
        withJniClient(null, null, moveSelfAction(roomNumber))
    }

    internal fun handleMoveSelfToMainAction(params: ActionParams?) {
        withJniClient(null, null, moveSelfToMainAction)
    }

    internal fun handleMoveParticipant(params: ActionParams?) {
        val attendeeId = params?.attendeeId
        val roomNumber = params?.roomNumber
        withJniClient(null, null, moveParticipantAction(attendeeId, roomNumber))
    }

    internal fun handleMoveMultipleParticipant(params: ActionParams?) {
        val attendeesId = params?.attendeesId
        val roomNumber = params?.roomNumber
        withJniClient(null, null, moveMultipleParticipantsAction(attendeesId, roomNumber))
    }

    internal fun handleMoveParticipantToMain(params: ActionParams?) {
        val attendeeId = params?.attendeeId
        withJniClient(null, null, moveParticipantToMainAction(attendeeId))
    }

    internal fun handleMoveMultipleParticipantToMain(params: ActionParams?) {
        val attendeesId = params?.attendeesId
        withJniClient(null, null, moveMultipleParticipantsToMainAction(attendeesId))
    }

    internal fun handleSetRoomCustomName(params: ActionParams?) {
        val roomNumber = params?.roomNumber
        val customName = params?.customName
        // Both a room number and a name are required, otherwise nothing is sent and no refresh
        // happens.
        if (roomNumber != null && customName != null) {
            withJniClient(null, null, setRoomCustomNameAction(roomNumber, customName))
            // Refreshing straight away lets rooms show the new name without waiting for a listener
            // event.
            updateState()
        }
    }
}

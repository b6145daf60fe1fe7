/*
 * Holds the JNI-side logic behind BreakoutRoomSessionController: blocks that read the room state,
 * the allowed actions and the room list, and blocks that carry out each action. Every function
 * returns a JniClientBlock, a lambda run later against a JniMeetingClient, so nothing touches the
 * bridge until the controller runs it. Room timers are bridge timers tagged with ROOM_TIMER_ACTION
 * whose first parameter is the room number as text. The set, collect, close and delete paths all
 * match on that pair. Room number 0 is the main room throughout.
 */
package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.model.Attendee
import com.telvovia.meetingclient.jni.model.MeetingAttributes

// Sub-conference attribute flags: 1 - breakout rooms enabled, 2 - attendees may switch rooms
private const val SUB_CONFERENCE_ENABLED = 1
private const val SUB_CONFERENCE_SWITCHING = 2

// Timer action that ends a breakout room; its params are the room number and whether the
// attendees see a countdown
private const val ROOM_TIMER_ACTION = "breakoutRoomTimeout"

/**
 * Reads the sub-conference bit field, 0 when the attribute is absent, so a missing attribute means
 * rooms disabled and switching off.
 */
private fun JniMeetingClient.subConferenceAttribute(): Int =
    jniMeetingAttributes.attributes.getAttribute(MeetingAttributes.SubConferenceAttribute::class.java)?.intValue ?: 0

/**
 * Infix and binds tighter than !=, so this tests the switching bit: value 3 gives true, value 1
 * gives false.
 */
private fun JniMeetingClient.isRoomSwitchingAllowed(): Boolean =
    subConferenceAttribute() and SUB_CONFERENCE_SWITCHING != 0

/**
 * Rooms set up: SETUP; none yet, with breakout rooms enabled and a moderator client:
 * READY_FOR_SETUP; else INACTIVE.
 */
internal fun BreakoutRoomSessionController.stateQuery(): JniClientBlock<Int> = { jniClient ->
    when {
        // Existing rooms come first, so any attendee, moderator or not, sees SETUP once rooms are
        // created.
        jniClient.jniSessionController.rooms.isNotEmpty() -> BreakoutRoomSessionController.STATE_SETUP
        jniClient.jniSessionController.isModerator &&
                jniClient.subConferenceAttribute() and SUB_CONFERENCE_ENABLED != 0 -> BreakoutRoomSessionController.STATE_READY_FOR_SETUP
        else -> BreakoutRoomSessionController.STATE_INACTIVE
    }
}

/**
 * A moderator sets up and runs the rooms and moves anyone; other attendees move themselves only
 * while switching rooms is allowed.
 */
internal fun BreakoutRoomSessionController.actionsReader(reader: (Int) -> Unit): JniClientBlock<Unit> = { jniClient ->
    val sessionController = jniClient.jniSessionController
    val rooms = sessionController.rooms
    val inRoom = sessionController.clientSessionSubConferenceNumber != 0
    var actions = 0
    if (sessionController.isModerator) {
        // With no rooms a moderator can only set them up, and only while the enabled bit is set;
        // otherwise actions stays 0.
        if (rooms.isEmpty()) {
            if (jniClient.subConferenceAttribute() and SUB_CONFERENCE_ENABLED != 0) {
                actions = BreakoutRoomSessionController.ACTION_SETUP_ROOMS
            }
        } else {
            // Once rooms exist a moderator gets every management action; the additions below
            // depend on the room count, running room timers and where the client sits.
            actions = BreakoutRoomSessionController.ACTION_CLOSE_ROOM or
                    BreakoutRoomSessionController.ACTION_CLOSE_ALL_ROOM or
                    BreakoutRoomSessionController.ACTION_TOGGLE_SWITCH_ROOMS or
                    BreakoutRoomSessionController.ACTION_SET_ROOM_TIMER or
                    BreakoutRoomSessionController.ACTION_SET_TIMER_FOR_ALL_ROOMS or
                    BreakoutRoomSessionController.ACTION_MOVE_SELF or
                    BreakoutRoomSessionController.ACTION_MOVE_PARTICIPANT or
                    BreakoutRoomSessionController.ACTION_MOVE_MULTIPLE_PARTICIPANTS or
                    BreakoutRoomSessionController.ACTION_MOVE_PARTICIPANT_TO_MAIN or
                    BreakoutRoomSessionController.ACTION_MOVE_MULTIPLE_PARTICIPANTS_TO_MAIN or
                    BreakoutRoomSessionController.ACTION_SET_ROOM_CUSTOM_NAME
            // Adding a room is offered only while fewer than nine rooms exist, so adding stops
            // once there are nine.
            if (rooms.size < 9) {
                actions = actions or BreakoutRoomSessionController.ACTION_ADD_ROOM
            }
            // Timer deletion is offered only while at least one room timer runs on the bridge.
            if (sessionController.timers.any { it.action == ROOM_TIMER_ACTION }) {
                actions = actions or BreakoutRoomSessionController.ACTION_DELETE_ROOM_TIMER or
                        BreakoutRoomSessionController.ACTION_DELETE_ALL_ROOM_TIMER
            }
            // Moving back to the main room is offered only from inside a room, where the client's
            // sub-conference number is not 0.
            if (inRoom) {
                actions = actions or BreakoutRoomSessionController.ACTION_MOVE_SELF_TO_MAIN
            }
        }
    } else if (rooms.isNotEmpty() && jniClient.isRoomSwitchingAllowed()) {
        // Attendees who are not moderators get only self-moves, and only while rooms exist and the
        // switching bit is set.
        actions = BreakoutRoomSessionController.ACTION_MOVE_SELF
        if (inRoom) {
            actions = actions or BreakoutRoomSessionController.ACTION_MOVE_SELF_TO_MAIN
        }
    }
    reader(actions)
}

/**
 * Appends one SessionBreakoutRoom per bridge room, in the bridge's order; it never clears the
 * list, so a list passed in non-empty keeps its old entries.
 */
internal fun BreakoutRoomSessionController.collectRooms(
    roomList: MutableList<BreakoutRoomSessionController.SessionBreakoutRoom>
): JniClientBlock<Unit> = { jniClient ->
    val sessionController = jniClient.jniSessionController
    val timers = sessionController.timers.filter { it.action == ROOM_TIMER_ACTION }
    for (roomNumber in sessionController.rooms) {
        // A timer belongs to a room when its first parameter equals the room number as text, as
        // setRoomTimer writes it; room 3 matches params "3", "true". Without a timer both
        // timeoutAt and timerId are 0, and a missing custom name becomes an empty string.
        val timer = timers.firstOrNull { it.params?.firstOrNull() == "$roomNumber" }
        roomList.add(BreakoutRoomSessionController.SessionBreakoutRoom(
            roomNumber = roomNumber,
            timeoutAt = timer?.timeoutAt ?: 0,
            timerId = timer?.id ?: 0,
            customName = sessionController.getRoomCustomName(roomNumber) ?: ""
        ))
    }
}

/**
 * Dispatches one action value to the controller's handler and ignores the JNI client passed in. A
 * value matching no constant, such as two bits ORed together, runs nothing, and the block always
 * yields null.
 */
internal fun performActionCallback(
    action: Int,
    controller: BreakoutRoomSessionController,
    params: BreakoutRoomSessionController.ActionParams?
): JniClientBlock<Any?> = {
    when (action) {
        BreakoutRoomSessionController.ACTION_SETUP_ROOMS -> controller.handleSetupRooms(params)
        BreakoutRoomSessionController.ACTION_ADD_ROOM -> controller.handleAddRoom(params)
        BreakoutRoomSessionController.ACTION_CLOSE_ROOM -> controller.handleCloseRoom(params)
        BreakoutRoomSessionController.ACTION_CLOSE_ALL_ROOM -> controller.handleCloseAllRoom(params)
        BreakoutRoomSessionController.ACTION_TOGGLE_SWITCH_ROOMS -> controller.handleToggleSwitchRooms(params)
        BreakoutRoomSessionController.ACTION_SET_ROOM_TIMER -> controller.handleSetRoomTimer(params)
        BreakoutRoomSessionController.ACTION_SET_TIMER_FOR_ALL_ROOMS -> controller.handleSetTimerForAllRooms(params)
        BreakoutRoomSessionController.ACTION_DELETE_ROOM_TIMER -> controller.handleDeleteRoomTimer(params)
        BreakoutRoomSessionController.ACTION_DELETE_ALL_ROOM_TIMER -> controller.handleDeleteAllRoomTimer(params)
        BreakoutRoomSessionController.ACTION_MOVE_SELF -> controller.handleMoveSelfAction(params)
        BreakoutRoomSessionController.ACTION_MOVE_SELF_TO_MAIN -> controller.handleMoveSelfToMainAction(params)
        BreakoutRoomSessionController.ACTION_MOVE_PARTICIPANT -> controller.handleMoveParticipant(params)
        BreakoutRoomSessionController.ACTION_MOVE_MULTIPLE_PARTICIPANTS -> controller.handleMoveMultipleParticipant(params)
        BreakoutRoomSessionController.ACTION_MOVE_PARTICIPANT_TO_MAIN -> controller.handleMoveParticipantToMain(params)
        BreakoutRoomSessionController.ACTION_MOVE_MULTIPLE_PARTICIPANTS_TO_MAIN -> controller.handleMoveMultipleParticipantToMain(params)
        BreakoutRoomSessionController.ACTION_SET_ROOM_CUSTOM_NAME -> controller.handleSetRoomCustomName(params)
    }
    null
}

/**
 * Deletes any room timer already set for this room before adding the new one, so a room carries at
 * most one timer set through here. Parameters are stored as text: room number first, showDialog
 * second.
 */
private fun JniMeetingClient.setRoomTimer(roomNumber: Int, timerSeconds: Int, showDialog: Boolean) {
    val sessionController = jniSessionController
    sessionController.timers
        .filter { it.action == ROOM_TIMER_ACTION && it.params?.firstOrNull() == "$roomNumber" }
        .forEach { sessionController.deleteTimer(it.id) }
    sessionController.setTimer(timerSeconds, ROOM_TIMER_ACTION, arrayOf("$roomNumber", "$showDialog"))
}

/**
 * Creates the rooms; a timer is set for each when given, and the main room's attendees other than
 * moderators are dealt out over the rooms in random order when asked.
 */
internal fun setupRoomsAction(
    roomCount: Int,
    timerSeconds: Int?,
    allowSwitchingRooms: Boolean?,
    randomlyAssignAttendees: Boolean?
): JniClientBlock<Unit> = { jniClient ->
    if (allowSwitchingRooms != null) {
        // Switching is set before the rooms are created; a null leaves the current bit untouched.
        setRoomSwitching(jniClient, allowSwitchingRooms)
    }
    jniClient.jniSessionController.createRooms(roomCount)
    if (timerSeconds != null && timerSeconds > 0) {
        for (roomNumber in 1..roomCount) {
            jniClient.setRoomTimer(roomNumber, timerSeconds, true)
        }
    }
    if (randomlyAssignAttendees == true) {
        // Only attendees still in the main room who are not moderators are dealt out. After
        // shuffling, index % roomCount + 1 goes round-robin: five attendees over two rooms land in
        // rooms 1, 2, 1, 2, 1. roomCount must be above zero here, as the modulo divides by it.
        val attendees = jniClient.jniAttendeeController.attendees
        (0 until attendees.count).mapNotNull { attendees.get(it) }
            .filter { it.roleType != Attendee.ROLE_MODERATOR && it.isInSubConference(0) }
            .shuffled()
            .forEachIndexed { index, attendee ->
                jniClient.jniSessionController.moveAttendee(attendee.id, index % roomCount + 1)
            }
    }
}

/**
 * Rewrites the whole sub-conference attribute while keeping its other bits: with value 1, allowing
 * gives 3; with value 3, disallowing clears bit 2 and gives 1.
 */
private fun setRoomSwitching(jniClient: JniMeetingClient, allowed: Boolean) {
    val value = jniClient.subConferenceAttribute()
    jniClient.jniMeetingAttributes.putAttribute(MeetingAttributes.SubConferenceAttribute(
        if (allowed) value or SUB_CONFERENCE_SWITCHING else value and SUB_CONFERENCE_SWITCHING.inv()))
}

/**
 * Closing a room also drops its timer.
 */
internal fun closeRoomAction(roomNumber: Int?, controller: BreakoutRoomSessionController): JniClientBlock<Unit> = { jniClient ->
    if (roomNumber != null) {
        // The timer id comes from the controller's room list rather than the bridge; a listed
        // timerId of 0 means no timer is deleted before the room closes.
        controller.rooms.firstOrNull { it.roomNumber == roomNumber && it.timerId != 0 }?.let {
            jniClient.jniSessionController.deleteTimer(it.timerId)
        }
        jniClient.jniSessionController.closeRoom(roomNumber)
    }
}

/**
 * Deletes every room timer on the bridge first, then closes all rooms.
 */
internal val closeAllRoomsAction: JniClientBlock<Unit> = { jniClient ->
    jniClient.jniSessionController.timers.filter { it.action == ROOM_TIMER_ACTION }.forEach {
        jniClient.jniSessionController.deleteTimer(it.id)
    }
    jniClient.jniSessionController.closeAllRooms()
}

/**
 * Reads the current switching bit from the bridge and writes its opposite.
 */
internal val toggleSwitchRoomsAction: JniClientBlock<Unit> = { jniClient ->
    setRoomSwitching(jniClient, !jniClient.isRoomSwitchingAllowed())
}

internal fun setRoomTimerAction(roomNumber: Int?, timerSeconds: Int?, showDialog: Boolean): JniClientBlock<Unit> = { jniClient ->
    if (roomNumber != null && timerSeconds != null && timerSeconds > 0 && roomNumber in jniClient.jniSessionController.rooms) {
        jniClient.setRoomTimer(roomNumber, timerSeconds, showDialog)
    }
}

internal fun setTimerForAllRoomsAction(
    timerSeconds: Int?,
    controller: BreakoutRoomSessionController,
    showDialog: Boolean
): JniClientBlock<Unit> = { jniClient ->
    if (timerSeconds != null && timerSeconds > 0) {
        // Uses the controller's room list rather than the bridge's; each listed room's timer is
        // replaced, and a missing or non-positive time sets none.
        controller.rooms.forEach { jniClient.setRoomTimer(it.roomNumber, timerSeconds, showDialog) }
    }
}

/**
 * Deletes the timer recorded for the room in the controller's list; a null room number, an
 * unlisted room or a timerId of 0 deletes nothing.
 */
internal fun deleteRoomTimerAction(roomNumber: Int?, controller: BreakoutRoomSessionController): JniClientBlock<Unit> = { jniClient ->
    controller.rooms.firstOrNull { it.roomNumber == roomNumber && it.timerId != 0 }?.let {
        jniClient.jniSessionController.deleteTimer(it.timerId)
    }
}

/**
 * Moves the client's own attendee; nothing happens when the bridge has no client attendee or no
 * room number is given.
 */
internal fun moveSelfAction(roomNumber: Int?): JniClientBlock<Unit> = { jniClient ->
    val attendee = jniClient.jniSessionController.clientAttendee
    if (attendee != null && roomNumber != null) {
        jniClient.jniSessionController.moveAttendee(attendee.id, roomNumber)
    }
}

/**
 * Nothing happens when the bridge has no client attendee.
 */
internal val moveSelfToMainAction: JniClientBlock<Unit> = { jniClient ->
    jniClient.jniSessionController.clientAttendee?.let {
        jniClient.jniSessionController.moveAttendee(it.id, 0)
    }
}

internal fun moveParticipantAction(attendeeId: Long?, roomNumber: Int?): JniClientBlock<Unit> = { jniClient ->
    if (attendeeId != null && roomNumber != null) {
        jniClient.jniSessionController.moveAttendee(attendeeId, roomNumber)
    }
}

/**
 * A null room number or id array moves no one; each id is moved on its own, in array order.
 */
internal fun moveMultipleParticipantsAction(attendeesId: LongArray?, roomNumber: Int?): JniClientBlock<Unit> = { jniClient ->
    if (roomNumber != null) {
        attendeesId?.forEach { jniClient.jniSessionController.moveAttendee(it, roomNumber) }
    }
}

internal fun moveParticipantToMainAction(attendeeId: Long?): JniClientBlock<Unit> = { jniClient ->
    if (attendeeId != null) {
        jniClient.jniSessionController.moveAttendee(attendeeId, 0)
    }
}

/**
 * Each id goes to room 0 in turn; a null array moves no one.
 */
internal fun moveMultipleParticipantsToMainAction(attendeesId: LongArray?): JniClientBlock<Unit> = { jniClient ->
    attendeesId?.forEach { jniClient.jniSessionController.moveAttendee(it, 0) }
}

/**
 * Both arguments are non-null, so the name reaches the bridge as given, an empty one included.
 */
internal fun setRoomCustomNameAction(roomNumber: Int, customName: String): JniClientBlock<Unit> = { jniClient ->
    jniClient.jniSessionController.setRoomCustomName(roomNumber, customName)
}

/*
 * Tracks the meeting's attendees from the JNI attendee-controller events and answers Dart's
 * requests through performAction. Each event updates the question set, calls the abstract join,
 * leave, talk and question hooks for attendees other than the client, and posts a state update.
 * doUpdateState serializes every provider's list and reports a change when the state, the actions
 * or any list differ from the stored snapshot. A GET_ATTENDEES request also starts a one-second
 * check loop that runs while the state is active and some provider exists; destroy() stops it and
 * frees the providers.
 */
package com.veldevex.meetingclient.session

import android.os.Handler
import com.telvovia.commonlib.kotlin.utils.TimedHandler
import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniPrimarySession
import com.telvovia.meetingclient.jni.model.Attendee
import com.telvovia.meetingclient.jni.model.Session

/**
 * The meeting's attendees for Dart: lists kept by AttendeesProvider instances, one per provider
 * tag, read page by page; changes to any list are reported as a state update, so Dart reads its
 * pages again. A moderator acts on attendees (mute, remove, role, room).
 */
abstract class AttendeesSessionController : SessionController() {

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1

        /**
         * Bit flags, so doUpdateState can OR the allowed set together and performAction can test
         * one action with and. A moderator gets all six (63); anyone else gets the first three
         * (7).
         */
        const val ACTION_GET_ATTENDEES = 1 shl 0
        const val ACTION_RELEASE_PROVIDER = 1 shl 1
        const val ACTION_SET_CUSTOM_NAME = 1 shl 2
        const val ACTION_PERFORM_ATTENDEE_ACTION = 1 shl 3
        const val ACTION_SET_ROLE = 1 shl 4
        const val ACTION_MOVE_TO_SUB_CONFERENCE = 1 shl 5

        /**
         * Values of ActionParams.attendeeAction for ACTION_PERFORM_ATTENDEE_ACTION; any other
         * value does nothing.
         */
        const val ATTENDEE_ACTION_MUTE = 1
        const val ATTENDEE_ACTION_UNMUTE = 2
        const val ATTENDEE_ACTION_REMOVE = 3

        // How often the lists are compared with what Dart last read, while a meeting is joined
        private const val LISTS_CHECK_INTERVAL = 1000L

        /**
         * Turns an Attendee into the map Dart reads. Audio and state are bit sets, so several
         * facts travel in one int.
         */
        object AttendeeSerializer {
            /**
             * Example: VoIP audio that is muted gives 1 or 4 = 5.
             */
            const val AUDIO_NONE = 0
            const val AUDIO_VOIP = 1
            const val AUDIO_PSTN = 2
            const val AUDIO_MUTED = 4

            /**
             * Example: an attendee who is talking on video gives 1 or 2 = 3.
             */
            const val STATE_TALKING = 1
            const val STATE_VIDEO = 2
            const val STATE_SCREEN_SHARING = 4
            const val STATE_IN_LOBBY = 8
            const val STATE_QUESTION = 16
            const val STATE_QUESTION_TALK = 32

            fun getAttendeeSubscriptionId(attendee: Attendee): String = attendee.subscriptionId ?: ""

            fun getAttendeeAudio(attendee: Attendee): Int {
                var audio = AUDIO_NONE
                if (attendee.hasVoipAudioMediaType()) audio = audio or AUDIO_VOIP
                if (attendee.hasPstnAudioMediaType()) audio = audio or AUDIO_PSTN
                // MUTED is added only when some audio is present, so a muted attendee with no
                // audio reports 0.
                if (audio != AUDIO_NONE && attendee.isMuteActual) audio = audio or AUDIO_MUTED
                return audio
            }

            /**
             * 0 when the attendee has no primary session or no base attributes.
             */
            fun getAttendeeReaction(attendee: Attendee): Int =
                JniPrimarySession.get(attendee)?.baseAttributes?.mReactionType ?: 0

            fun getAttendeeState(attendee: Attendee): Int {
                var state = 0
                // Talking is judged at the current time, so this flag can change without any
                // attendee event.
                if (attendee.getActiveSpeakerState(android.os.SystemClock.elapsedRealtime()) == Attendee.ACTIVE_SPEAKER_TALKING) {
                    state = state or STATE_TALKING
                }
                // Video counts when any of the attendee's sessions carries the video media bit.
                if (attendee.sessions.any { it.mediaTypes and Session.MEDIA_VIDEO != 0 }) state = state or STATE_VIDEO
                if (attendee.hasScreenSharingPresenterMediaType()) state = state or STATE_SCREEN_SHARING
                if (attendee.isInLobby) state = state or STATE_IN_LOBBY
                if (attendee.isQaRequest) state = state or STATE_QUESTION
                if (attendee.isQaTalk) state = state or STATE_QUESTION_TALK
                return state
            }

            /**
             * ClientSessionController's roles: roleType 1 is a host, unless its extra role makes it
             * a co-host (129) or a panelist (130).
             */
            fun getAttendeeRole(attendee: Attendee): Int = when {
                attendee.roleType != Attendee.ROLE_MODERATOR -> ClientSessionController.ROLE_PARTICIPANT
                attendee.extraRoleType == 129 -> ClientSessionController.ROLE_COHOST
                attendee.extraRoleType == 130 -> ClientSessionController.ROLE_PANELIST
                else -> ClientSessionController.ROLE_HOST
            }

            fun serializeAttendee(attendee: Attendee, customName: String?): Map<String, Any?> {
                val subConferenceNumbers = IntArray(1)
                // The one-element array is filled in place; a negative number is reported as 0.
                attendee.getSubConferenceNumbers(subConferenceNumbers, true)
                return mapOf(
                    "id" to attendee.id,
                    "subscriptionId" to getAttendeeSubscriptionId(attendee),
                    "primaryIdentifier" to (attendee.uiPrimaryIdentifier ?: ""),
                    "secondaryIdentifier" to (attendee.uiSecondaryIdentifier ?: ""),
                    "customName" to customName,
                    "role" to getAttendeeRole(attendee),
                    "audio" to getAttendeeAudio(attendee),
                    "reaction" to getAttendeeReaction(attendee),
                    "state" to getAttendeeState(attendee),
                    "subConferenceNumber" to maxOf(subConferenceNumbers[0], 0)
                )
            }
        }
    }

    /**
     * Every field is nullable because Dart may omit any of them; each action reads only the fields
     * it needs and defaults the rest.
     */
    data class ActionParams(
        val providerTag: String?,
        val providerSource: Int?,
        val firstIndex: Int?,
        val lastIndex: Int?,
        val filter: Int?,
        val textFilter: String?,
        val reactionFilter: Int?,
        val subConferenceFilter: IntArray?,
        val attendeeId: Long?,
        val attendeeAction: Int?,
        val customName: String?,
        val subConferenceId: Int?,
        val role: Int?
    )

    /**
     * Called only for attendees other than the client, from jniAttendeeControllerListener.
     */
    abstract fun onAttendeeJoined(attendee: String, isInLobby: Boolean)
    abstract fun onAttendeeLeft(attendee: String)
    abstract fun onAttendeeTalk(attendee: String)
    abstract fun onAttendeeQuestion(attendee: String)

    /**
     * Keyed by provider tag; a request with no tag uses the empty tag.
     */
    private val providers = mutableMapOf<String, AttendeesProvider>()
    /**
     * Names set from Dart by attendee id, added to the serialized maps and cleared when the state
     * is not active.
     */
    private val customNames = mutableMapOf<Long, String>()
    // What Dart last read of the lists: the attendees of each provider with their shown values
    private var listsSnapshot: Map<String, List<Map<String, Any?>>> = mapOf()
    /**
     * Ids of attendees whose current question has already been reported, so onAttendeeQuestion
     * fires once per question.
     */
    private val questions = mutableSetOf<Long>()

    /**
     * Created with the current thread's Looper, so the posted runnables all run on that thread.
     */
    private val handler = Handler()
    private val updateHandler = TimedHandler(handler, 250, TimedHandler.Policy.RUN_ALAP)
    private val updateStateRunnable = Runnable { updateState() }
    /**
     * Reschedules itself every second while the state is active and a provider exists, and stops
     * otherwise. It catches list changes that raise no event, such as the time-based talking flag.
     */
    private val listsCheckRunnable = object : Runnable {
        override fun run() {
            updateState()
            if (_state == STATE_ACTIVE && providers.isNotEmpty()) {
                handler.postDelayed(this, LISTS_CHECK_INTERVAL)
            }
        }
    }

    private val jniAttendeeControllerListener = object : JniAttendeeController.ListenerImpl() {
        override fun onAttendeeAction(session: Session, action: Int, actionFlags: Int) {
            val attendee = session.attendee
            val name = attendee.uiPrimaryIdentifier ?: ""
            // Events flagged as the client's own update the lists but raise no join, leave or talk
            // hook.
            val isClient = actionFlags and JniAttendeeController.FLAG_CLIENT != 0
            if (!isClient) {
                when (action) {
                    JniAttendeeController.ACTION_ADDED -> onAttendeeJoined(name, session.isInLobby)
                    JniAttendeeController.ACTION_REMOVED -> onAttendeeLeft(name)
                    // An active-speaker event is reported only when the attendee is talking at
                    // this moment.
                    JniAttendeeController.ACTION_ACTIVE_SPEAKER ->
                        if (attendee.getActiveSpeakerState(android.os.SystemClock.elapsedRealtime()) == Attendee.ACTIVE_SPEAKER_TALKING) {
                            onAttendeeTalk(name)
                        }
                }
            }
            // A question is reported once, when it is asked
            if (attendee.isQaRequest && action != JniAttendeeController.ACTION_REMOVED) {
                // The client's own question is added to the set without a hook. When a request
                // ends or the attendee is removed, the id is dropped, so a later question is
                // reported again.
                if (questions.add(attendee.id) && !isClient) {
                    onAttendeeQuestion(name)
                }
            } else {
                questions.remove(attendee.id)
            }
            // Every event, the client's own included, schedules a state update through
            // updateHandler rather than calling updateState directly.
            updateHandler.post(updateStateRunnable)
        }
    }

    override fun initialize() {
        super.initialize()
        // Registered after the base setup, so events arrive only once the controller is
        // initialized.
        JniMeetingClient.Instance.addAttendeeControllerListener(jniAttendeeControllerListener)
    }

    override fun destroy() {
        super.destroy()
        // Pending check-loop and update runnables are removed first, so none of them runs against
        // the providers freed below.
        handler.removeCallbacksAndMessages(null)
        JniMeetingClient.Instance.removeAttendeeControllerListener(jniAttendeeControllerListener)
        providers.values.forEach {
            it.reset()
            it.destroy()
        }
        providers.clear()
    }

    /**
     * Serializes every provider's full list with the custom names, as the snapshot to compare
     * against.
     */
    private fun readLists(): Map<String, List<Map<String, Any?>>> {
        return providers.mapValues { (_, provider) ->
            provider.getAttendees().map { AttendeeSerializer.serializeAttendee(it, customNames[it.id]) }
        }
    }

    override fun doUpdateState(): Boolean {
        // When withJniClient gives no result, the state is inactive and no actions are allowed.
        val state = withJniClient { STATE_ACTIVE } ?: STATE_INACTIVE
        val actions = withJniClient { jniClient ->
            var actions = ACTION_GET_ATTENDEES or ACTION_RELEASE_PROVIDER or ACTION_SET_CUSTOM_NAME
            if (jniClient.jniSessionController.isModerator) {
                actions = actions or ACTION_PERFORM_ATTENDEE_ACTION or ACTION_SET_ROLE or ACTION_MOVE_TO_SUB_CONFERENCE
            }
            actions
        } ?: 0
        val lists = readLists()
        // Clears custom names and reported questions, so a later active state starts without them.
        if (state != STATE_ACTIVE) {
            customNames.clear()
            questions.clear()
        }
        // commitState runs on every call, so a new state is stored even when only a list changed.
        // The method returns false only when neither the state and actions nor any list changed.
        val changed = commitState(state, actions)
        if (!changed && lists == listsSnapshot) {
            return false
        }
        listsSnapshot = lists
        return true
    }

    fun performAction(action: Int?, params: ActionParams?): Any? {
        // An action not allowed by the current _actions does nothing and gives null. Example: a
        // non-moderator with 7 sending ACTION_SET_ROLE (16) gets 16 and 7 = 0.
        if (action == null || action and _actions == 0) {
            return null
        }
        when (action) {
            ACTION_GET_ATTENDEES -> return handleGetAttendees(params)
            // An unknown tag does nothing. When the last provider goes, the check loop stops on
            // its next run.
            ACTION_RELEASE_PROVIDER -> providers.remove(params?.providerTag ?: "")?.let {
                it.reset()
                it.destroy()
            }
            ACTION_SET_CUSTOM_NAME -> params?.attendeeId?.let { id ->
                if (params.customName.isNullOrEmpty()) customNames.remove(id) else customNames[id] = params.customName
                updateState()
            }
            ACTION_PERFORM_ATTENDEE_ACTION -> withJniClient { jniClient ->
                val id = params?.attendeeId ?: 0L
                when (params?.attendeeAction) {
                    ATTENDEE_ACTION_MUTE -> jniClient.jniAttendeeController.setAttendeeMute(id, true)
                    ATTENDEE_ACTION_UNMUTE -> jniClient.jniAttendeeController.setAttendeeMute(id, false)
                    ATTENDEE_ACTION_REMOVE -> jniClient.jniAttendeeController.removeAttendee(id)
                }
            }
            ACTION_SET_ROLE -> withJniClient { jniClient ->
                val (roleType, extraRoleType) = when (params?.role) {
                    ClientSessionController.ROLE_HOST -> Attendee.ROLE_MODERATOR to 0
                    ClientSessionController.ROLE_COHOST -> Attendee.ROLE_MODERATOR to 129
                    ClientSessionController.ROLE_PANELIST -> Attendee.ROLE_MODERATOR to 130
                    ClientSessionController.ROLE_PARTICIPANT -> Attendee.ROLE_PARTICIPANT to 0
                    else -> return@withJniClient
                }
                jniClient.jniAttendeeController.setAttendeeRole(params.attendeeId ?: 0L, roleType, extraRoleType)
            }
            ACTION_MOVE_TO_SUB_CONFERENCE -> withJniClient { jniClient ->
                jniClient.jniSessionController.moveAttendee(params?.attendeeId ?: 0L, params?.subConferenceId ?: 0)
            }
        }
        return null
    }

    /**
     * Sets the tag's provider to the source and filters asked for (a new tag gets a provider) and
     * returns the count of its list with the attendees from firstIndex to lastIndex.
     */
    private fun handleGetAttendees(params: ActionParams?): Map<String, Any?> {
        // A new provider is initialized once, when its tag is first seen.
        val provider = providers.getOrPut(params?.providerTag ?: "") {
            AttendeesProvider().also { it.initialize() }
        }
        // The index picks an enum value: null picks the first value, and an index out of range
        // falls back to ALL_ATTENDEES or NONE.
        provider.source = AttendeesProvider.Source.values().getOrElse(params?.providerSource ?: 0) { AttendeesProvider.Source.ALL_ATTENDEES }
        provider.filter = AttendeesProvider.Filter.values().getOrElse(params?.filter ?: 0) { AttendeesProvider.Filter.NONE }
        // An empty text, a reaction of 0 or an empty sub-conference array each mean no filter and
        // are stored as null.
        provider.textFilter = params?.textFilter?.takeIf { it.isNotEmpty() }
        provider.reactionFilter = params?.reactionFilter?.takeIf { it != 0 }
        provider.subConferenceFilter = params?.subConferenceFilter?.takeIf { it.isNotEmpty() }
        // Removing the callback first keeps a single pending check, so repeated requests never run
        // two loops.
        handler.removeCallbacks(listsCheckRunnable)
        handler.postDelayed(listsCheckRunnable, LISTS_CHECK_INTERVAL)

        val attendees = provider.getAttendees()
        // Clamped to the list. Example: with 5 attendees, first -3 and last 10 give 0..4; with 0
        // attendees, last is -1 and the page is empty; first 7 with 5 attendees is empty too.
        val first = maxOf(params?.firstIndex ?: 0, 0)
        val last = minOf(params?.lastIndex ?: (attendees.size - 1), attendees.size - 1)
        return mapOf(
            "count" to attendees.size,
            "attendees" to (first..last).map { AttendeeSerializer.serializeAttendee(attendees[it], customNames[attendees[it].id]) }
        )
    }
}

/*
 * Builds a filtered, sorted list of meeting attendees for one chosen view: all attendees, lobby,
 * active speakers, Q&A queue or chat recipients. The list is rebuilt whenever the native meeting
 * client reports a change. Listener callbacks and the property setters call sync(), which merges a
 * trigger into the pending one and posts a pass through a TimedHandler. The pass picks the
 * SnapshotProvider whose source matches and launches its sync coroutine on the main dispatcher.
 * Each provider copies the native attendee collection, keeps the entries its isAttendeeAccepted
 * accepts and sorts them; only then does it replace the list that getAttendees returns.
 * initialize() must run first to register the listeners and start the first pass, and destroy()
 * unregisters them and stops the work.
 */
package com.veldevex.meetingclient.session

import android.os.Handler
import android.os.SystemClock
import com.telvovia.commonlib.kotlin.utils.TimedHandler
import com.telvovia.commonlib.utils.TextUtils
import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniMeetingAttributes
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniPrimarySession
import com.telvovia.meetingclient.jni.JniSessionController
import com.telvovia.meetingclient.jni.JniVoiceController
import com.telvovia.meetingclient.jni.model.Attendee
import com.telvovia.meetingclient.jni.model.Attendees
import com.telvovia.meetingclient.jni.model.MeetingAttributes
import com.telvovia.meetingclient.jni.model.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.Locale

class AttendeesProvider {

    companion object {}

    /**
     * Holds the acceptance rules every view shares and the copy helper. Each subclass keeps three
     * lists: a copy of the native attendees, a pending list built during a pass, and the published
     * list that snapshot exposes. The published list changes only at the very end of a completed
     * pass.
     */
    abstract class SnapshotProvider {

        companion object {
            /**
             * Measured in milliseconds, because yield compares it against differences of
             * SystemClock.elapsedRealtime().
             */
            const val INTERRUPTION_TIMEOUT = 20

            /**
             * These words let a text search for a role name match moderators even when their
             * identifiers do not contain that word.
             */
            private val MODERATOR_KEYWORDS = arrayOf(
                "MODERATOR",
                "MODERATORS",
                "HOST",
                "HOSTS",
            )

            /**
             * Matched only against attendees that have a screen-sharing or video presenter media
             * type.
             */
            private val PRESENTER_KEYWORDS = arrayOf(
                "PRESENTER",
                "PRESENTERS",
            )

            // Yields to other coroutines once the interruption timeout has elapsed since execTime
            suspend inline fun yield(execTime: Long): Long {
                // With execTime 1000 and a current time of 1025, the gap is 25, which is above 20.
                // The coroutine yields and returns the fresh time, which starts a new slice. At
                // 1015 the gap is 15, so the original 1000 is returned and the slice keeps
                // running.
                return if ((SystemClock.elapsedRealtime() - execTime) > INTERRUPTION_TIMEOUT) {
                    kotlinx.coroutines.yield()
                    SystemClock.elapsedRealtime()
                } else {
                    execTime
                }
            }
        }

        /**
         * Applies the shared checks in a fixed order: null, the show-attendees attribute, service
         * sessions, the preset filter, then the text, reaction and sub-conference filters. The
         * first failing check rejects the attendee. Subclasses call this first and then add their
         * own view rules.
         */
        protected open fun isAttendeeAccepted(
            jniClient: JniMeetingClient,
            attendee: Attendee?,
            syncTime: Long,
            filter: Filter?,
            textFilter: String?,
            reactionFilter: Int?,
            subConferenceFilter: IntArray?,
        ): Boolean {
            // A lookup that found no attendee, as in the active-speakers revalidation, ends up
            // rejected here.
            if (attendee == null) {
                return false
            }

            // Show Attendees is off
            if (!jniClient.jniMeetingAttributes.showAttendeesAttribute) {

                // Only moderators or the current attendee get a pass
                val isClient = attendee.findSessionIndexBySessionId(
                    jniClient.jniSessionController.clientSessionId
                ) >= 0

                if (attendee.roleType != Attendee.ROLE_MODERATOR && !isClient) {
                    return false
                }
            }

            // Hide service sessions
            if (attendee.hasServiceSession()) {
                return false
            }

            // Null and NONE both fall through to the else branch, so they add no restriction.
            when (filter) {
                Filter.RAISED_HANDS -> {
                    // An attendee without a primary session cannot show a reaction, so it is
                    // rejected. Otherwise only a reaction type of exactly 1 passes.
                    val session = JniPrimarySession.get(attendee) ?: return false
                    if (session.baseAttributes.mReactionType != 1) {
                        return false
                    }
                }
                Filter.SPEAKERS -> {
                    // The speaker state is read at the pass's syncTime, so every attendee in one
                    // pass is judged against the same instant.
                    if (Attendee.ACTIVE_SPEAKER_SILENT == attendee.getActiveSpeakerState(syncTime)) {
                        return false
                    }
                }
                Filter.UNMUTED -> {
                    if (attendee.isMuteActual) {
                        return false
                    }
                }
                Filter.HOSTS -> {
                    if (attendee.roleType != Attendee.ROLE_MODERATOR) {
                        return false
                    }
                }
                else -> {
                }
            }

            // All three remaining filters must pass. Each one treats a missing or neutral value as
            // "no restriction".
            if (!attendeePassesTextFilter(attendee, textFilter)) {
                return false
            }

            if (!attendeePassesReactionFilter(attendee, reactionFilter)) {
                return false
            }

            if (!attendeePassesSubConferenceFilter(attendee, subConferenceFilter)) {
                return false
            }

            return true
        }

        /**
         * Passes when the filter is null or empty. Otherwise it passes when either lower-case
         * identifier matches the filter, or when a role or presenter keyword equals it.
         */
        private fun attendeePassesTextFilter(attendee: Attendee, textFilter: String?): Boolean {
            if (textFilter == null || textFilter.isEmpty()) {
                return true
            }

            // The identifiers are already lower case, and the outer class passes the filter
            // lowercased with the default locale. Because of that, both sides of this comparison
            // share the same case.
            if (TextUtils.contains(attendee.uiPrimaryIdentifierLowerCase, textFilter)) {
                return true
            }

            if (TextUtils.contains(attendee.uiSecondaryIdentifierLowerCase, textFilter)) {
                return true
            }

            // Keywords must equal the whole filter, ignoring case. For a moderator, "Host" or
            // "moderators" matches, but "hos" does not.
            if (attendee.roleType == Attendee.ROLE_MODERATOR) {
                MODERATOR_KEYWORDS.forEach { keyword ->
                    if (keyword.equals(textFilter, ignoreCase = true)) {
                        return true
                    }
                }
            }

            // The same whole-word rule applies here: "presenter" matches an attendee with either
            // presenter media type.
            if (attendee.hasScreenSharingPresenterMediaType() || attendee.hasVideoPresenterMediaType()) {
                PRESENTER_KEYWORDS.forEach { keyword ->
                    if (keyword.equals(textFilter, ignoreCase = true)) {
                        return true
                    }
                }
            }

            return false
        }

        /**
         * A null or 0 filter means no reaction restriction. Otherwise the primary session's
         * reaction type must equal the filter value exactly.
         */
        private fun attendeePassesReactionFilter(attendee: Attendee, reactionFilter: Int?): Boolean {
            if (reactionFilter == null || reactionFilter == 0) {
                return true
            }

            val session = JniPrimarySession.get(attendee) ?: return false
            if (session.baseAttributes.mReactionType == reactionFilter) {
                return true
            }

            return false
        }

        /**
         * A null filter and an empty filter array both pass every attendee.
         */
        private fun attendeePassesSubConferenceFilter(attendee: Attendee, subConferenceFilter: IntArray?): Boolean {
            if (subConferenceFilter == null) {
                return true
            }

            // The clone is used only as a buffer the same length as the filter, so at most
            // filter.size numbers are read. For example, with filter [2, 5], if the call returns 1
            // and writes 5 into slot 0, the intersection is {5} and the attendee passes.
            val attendeeSubConferenceNumbers = subConferenceFilter.clone()
            if (attendeeSubConferenceNumbers.isNotEmpty()) {
                val count = attendee.getSubConferenceNumbers(attendeeSubConferenceNumbers, true)
                // Passes when the attendee shares at least one sub-conference number with the
                // filter. Only the numbers put in the buffer count.
                return subConferenceFilter.toList().intersect(attendeeSubConferenceNumbers.take(count)).isNotEmpty()
            }

            return true
        }

        /**
         * Replaces the target list's contents with the non-null entries at indexes 0 until count.
         * A count of zero or less leaves the target empty.
         */
        protected fun Attendees.copy(attendees: MutableList<Attendee>) {
            attendees.clear()
            val count = this.count
            if (count <= 0) {
                return
            }
            // This is a do-while loop over the indexes. It runs at least once, which is why the
            // count guard above is needed.
            var i = 0
            while (true) {
                get(i)?.also { attendee ->
                    attendees.add(attendee)
                }
                if ((++i) >= count) {
                    break
                }
            }
        }

        /**
         * Used by getSnapshotProvider to pick the provider matching the outer source.
         */
        abstract val source: Source
        /**
         * This is the live published list, not a copy. The next completed pass clears and refills
         * it in place.
         */
        abstract val snapshot: List<Attendee>

        /**
         * Returns the launched Job, so the caller can tell whether a pass is still running and can
         * cancel it.
         */
        abstract fun sync(
            syncTrigger: SyncTrigger,
            syncTime: Long,
            syncScope: CoroutineScope,
            filter: Filter?,
            textFilter: String? = null,
            reactionFilter: Int? = null,
            subConferenceFilter: IntArray? = null,
        ): Job

        /**
         * Empties every list, so snapshot is empty until the next pass completes.
         */
        abstract fun reset()
    }

    /**
     * Lists attendees who are not in the lobby. A non-moderator client sees moderators from any
     * sub-conference, but other attendees only from its own sub-conference.
     */
    class AllAttendeesSnapshotProvider : SnapshotProvider() {

        /**
         * This working copy of the native collection is refilled at the start of every pass.
         */
        private val jniAttendees: MutableList<Attendee> = ArrayList()
        /**
         * Collects the accepted attendees during a pass and is sorted before being published.
         */
        private val pendingAttendees: MutableList<Attendee> = ArrayList()
        /**
         * This is the published list returned through snapshot. It is replaced only after
         * filtering and sorting finish.
         */
        private val synchronizedAttendees: MutableList<Attendee> = ArrayList()

        /**
         * Holds 0 when the client has no attendee record. These three fields are captured at the
         * start of each pass and read by the comparator.
         */
        private var clientAttendeeId: Long = 0
        private var isModerator: Boolean = false
        private var isMainSubConference: Boolean = false

        /**
         * Orders attendees by the following keys, in this order. First comes the client's own
         * attendee, but only when the client is a moderator or sits in sub-conference 0. Next come
         * moderators with no extra role of 129 or 130, then extra role 129, then extra role 130.
         * When the client is not a moderator and both attendees are moderators, the higher first
         * sub-conference number comes next. After that comes the client's own attendee, for the
         * remaining cases. Last comes the lower-case primary identifier.
         */
        private val comparator: Comparator<in Attendee?> = Comparator { attendee1: Attendee?, attendee2: Attendee? ->
            val subConferenceNumbers = IntArray(9)

            val attendee1Id = attendee1?.id
            val attendee2Id = attendee2?.id

            // When this is false, the client is still placed first, but only after the role and
            // sub-conference keys (see below).
            val sortClientFirst = isModerator || isMainSubConference
            if (sortClientFirst) {
                if (attendee1Id == clientAttendeeId && attendee2Id != clientAttendeeId) {
                    return@Comparator -1
                } else if (attendee1Id != clientAttendeeId && attendee2Id == clientAttendeeId) {
                    return@Comparator 1
                }
            }

            val hasRole1 = attendee1 != null && attendee1.roleType == Attendee.ROLE_MODERATOR
            val hasRole2 = attendee2 != null && attendee2.roleType == Attendee.ROLE_MODERATOR

            // These flags check only extraRoleType. They do not require roleType to be the
            // moderator role.
            val hasCoHostRole1 = attendee1 != null && attendee1.extraRoleType == 129
            val hasCoHostRole2 = attendee2 != null && attendee2.extraRoleType == 129

            val hasPanelistRole1 = attendee1 != null && attendee1.extraRoleType == 130
            val hasPanelistRole2 = attendee2 != null && attendee2.extraRoleType == 130

            // A "pure" moderator has the moderator role and neither extra role. For example, a
            // moderator with extraRoleType 129 sorts after one with no extra role.
            val hasPureRole1 = hasRole1 && !hasCoHostRole1 && !hasPanelistRole1
            val hasPureRole2 = hasRole2 && !hasCoHostRole2 && !hasPanelistRole2

            if (hasPureRole1 && !hasPureRole2) {
                return@Comparator -1
            } else if (!hasPureRole1 && hasPureRole2) {
                return@Comparator 1
            }

            if (hasCoHostRole1 && !hasCoHostRole2) {
                return@Comparator -1
            } else if (!hasCoHostRole1 && hasCoHostRole2) {
                return@Comparator 1
            }

            if (hasPanelistRole1 && !hasPanelistRole2) {
                return@Comparator -1
            } else if (!hasPanelistRole1 && hasPanelistRole2) {
                return@Comparator 1
            }

            // The empty branch skips sub-conference ranking. Ranking applies only when both
            // attendees are moderators and the client itself is not a moderator.
            if (!(hasRole1 && hasRole2) || isModerator) {
            } else {

                // If attendee1's first sub-conference number is 3 and attendee2's is 1, the result
                // is -1, so attendee1 sorts first. An attendee with no numbers ranks 0 and sorts
                // after both.
                val subConferenceRank1 = subConferenceRank(subConferenceNumbers, attendee1)
                val subConferenceRank2 = subConferenceRank(subConferenceNumbers, attendee2)

                if (subConferenceRank1 > subConferenceRank2) {
                    return@Comparator -1
                } else if (subConferenceRank1 < subConferenceRank2) {
                    return@Comparator 1
                }
            }

            if (!sortClientFirst) {
                if (attendee1Id == clientAttendeeId && attendee2Id != clientAttendeeId) {
                    return@Comparator -1
                } else if (attendee1Id != clientAttendeeId && attendee2Id == clientAttendeeId) {
                    return@Comparator 1
                }
            }

            // A null attendee compares as an empty name, so it sorts before any named attendee
            // that has reached this step.
            val name1 = attendee1?.uiPrimaryIdentifierLowerCase ?: ""
            val name2 = attendee2?.uiPrimaryIdentifierLowerCase ?: ""
            name1.compareTo(name2)
        }

        override val source: Source = Source.ALL_ATTENDEES

        override val snapshot: List<Attendee>
            get() = synchronizedAttendees

        override fun isAttendeeAccepted(
            jniClient: JniMeetingClient,
            attendee: Attendee?,
            syncTime: Long,
            filter: Filter?,
            textFilter: String?,
            reactionFilter: Int?,
            subConferenceFilter: IntArray?,
        ): Boolean {
            // The base checks run first. A null attendee is already rejected there, so the null
            // tests below only guard the types.
            if (!super.isAttendeeAccepted(jniClient, attendee, syncTime, filter, textFilter, reactionFilter, subConferenceFilter)) {
                return false
            }

            // A non-moderator client drops an attendee only when that attendee is neither a
            // moderator nor in the client's sub-conference.
            if (!jniClient.jniSessionController.isModerator &&
                (attendee == null || attendee.roleType != Attendee.ROLE_MODERATOR) &&
                (attendee == null || !attendee.isInSubConference(jniClient.jniSessionController.clientSessionSubConferenceNumber))
            ) {
                return false
            }

            if (attendee != null && attendee.isInLobby) {
                return false
            }

            return true
        }

        override fun sync(
            syncTrigger: SyncTrigger,
            syncTime: Long,
            syncScope: CoroutineScope,
            filter: Filter?,
            textFilter: String?,
            reactionFilter: Int?,
            subConferenceFilter: IntArray?,
        ): Job {
            // The coroutine runs on syncScope, which uses the main dispatcher. All three lists are
            // therefore touched on the main thread, between the yield points.
            return syncScope.launch {

                var execTime = SystemClock.elapsedRealtime()

                // The published list is not cleared here, so readers keep seeing the previous
                // result while this pass runs.
                jniAttendees.clear()
                pendingAttendees.clear()

                // When no client instance exists, the pending list stays empty, so the pass
                // publishes an empty list.
                val jniClient = JniMeetingClient.Instance.get(-1)
                if (jniClient != null) {

                    // These values are captured before sorting, because the comparator reads them
                    // from the fields and not from the client.
                    clientAttendeeId = jniClient.jniSessionController.clientAttendee?.id ?: 0
                    isModerator = jniClient.jniSessionController.isModerator
                    isMainSubConference = (jniClient.jniSessionController.clientSessionSubConferenceNumber == 0)

                    val jniAttendees = jniClient.jniAttendeeController.attendees
                    // The local jniAttendees (the native collection) shadows the field, which is
                    // why the field is reached through the qualified this.
                    jniAttendees.copy(this@AllAttendeesSnapshotProvider.jniAttendees)

                    this@AllAttendeesSnapshotProvider.jniAttendees.forEach { attendee ->
                        if (isAttendeeAccepted(jniClient, attendee, syncTime, filter, textFilter, reactionFilter, subConferenceFilter)) {
                            pendingAttendees.add(attendee)
                        }
                        // The coroutine yields at most once per interruption timeout, so a long
                        // list is spread over several main-thread slices.
                        execTime = yield(execTime)
                    }
                }

                execTime = yield(execTime)

                pendingAttendees.sortWith(comparator)

                execTime = yield(execTime)

                // No suspension point falls between clear and addAll, so a main-thread reader sees
                // either the old list or the new one, never a partial list.
                synchronizedAttendees.clear()
                synchronizedAttendees.addAll(pendingAttendees)
            }
        }

        override fun reset() {
            jniAttendees.clear()
            pendingAttendees.clear()
            synchronizedAttendees.clear()
        }

        /**
         * Returns the first sub-conference number written into the buffer, or 0 when the attendee
         * is null or has none.
         */
        private fun subConferenceRank(subConferenceNumbers: IntArray, attendee: Attendee?): Int {
            if (attendee == null) {
                return 0
            }

            // If the call returns 2 and fills [4, 7, ...], the rank is 4. A return of 0 or less
            // gives rank 0.
            return if (attendee.getSubConferenceNumbers(subConferenceNumbers, false) <= 0) {
                0
            } else subConferenceNumbers[0]
        }
    }

    /**
     * Lists attendees waiting in the lobby, oldest first. The client's own attendee is excluded in
     * sync.
     */
    class LobbySnapshotProvider : SnapshotProvider() {

        private val jniAttendees: MutableList<Attendee> = ArrayList()
        private val pendingAttendees: MutableList<Attendee> = ArrayList()
        private val synchronizedAttendees: MutableList<Attendee> = ArrayList()

        /**
         * Sorts by ascending creation time, treating a null attendee's time as 0. For example,
         * times 300 and 120 put the 120 attendee first.
         */
        private val comparator: Comparator<in Attendee?> = Comparator { attendee1: Attendee?, attendee2: Attendee? ->
            val attendee1CreationTime = attendee1?.creationTime ?: 0
            val attendee2CreationTime = attendee2?.creationTime ?: 0
            attendee1CreationTime.compareTo(attendee2CreationTime)
        }

        override val source: Source = Source.LOBBY

        override val snapshot: List<Attendee>
            get() = synchronizedAttendees

        override fun isAttendeeAccepted(
            jniClient: JniMeetingClient,
            attendee: Attendee?,
            syncTime: Long,
            filter: Filter?,
            textFilter: String?,
            reactionFilter: Int?,
            subConferenceFilter: IntArray?,
        ): Boolean {
            if (!super.isAttendeeAccepted(jniClient, attendee, syncTime, filter, textFilter, reactionFilter, subConferenceFilter)) {
                return false
            }

            // Unlike the all-attendees view, moderators get no exception here. A non-moderator
            // client sees only lobby attendees in its own sub-conference.
            if (!jniClient.jniSessionController.isModerator &&
                (attendee == null || !attendee.isInSubConference(jniClient.jniSessionController.clientSessionSubConferenceNumber))
            ) {
                return false
            }

            // This check is the reverse of the all-attendees view: only lobby attendees are kept.
            if (attendee == null || !attendee.isInLobby) {
                return false
            }

            return true
        }

        override fun sync(
            syncTrigger: SyncTrigger,
            syncTime: Long,
            syncScope: CoroutineScope,
            filter: Filter?,
            textFilter: String?,
            reactionFilter: Int?,
            subConferenceFilter: IntArray?,
        ): Job {
            return syncScope.launch {

                var execTime = SystemClock.elapsedRealtime()

                jniAttendees.clear()
                pendingAttendees.clear()

                val jniClient = JniMeetingClient.Instance.get(-1)
                if (jniClient != null) {
                    val jniAttendees = jniClient.jniAttendeeController.attendees
                    jniAttendees.copy(this@LobbySnapshotProvider.jniAttendees)

                    // The client's own attendee is dropped here, after the acceptance check.
                    this@LobbySnapshotProvider.jniAttendees.forEach { attendee ->
                        if (isAttendeeAccepted(jniClient, attendee, syncTime, filter, textFilter, reactionFilter, subConferenceFilter) &&
                            !jniClient.jniSessionController.isClientAttendee(attendee)
                        ) {
                            pendingAttendees.add(attendee)
                        }
                        execTime = yield(execTime)
                    }
                }

                execTime = yield(execTime)

                pendingAttendees.sortWith(comparator)

                execTime = yield(execTime)

                synchronizedAttendees.clear()
                synchronizedAttendees.addAll(pendingAttendees)
            }
        }

        override fun reset() {
            jniAttendees.clear()
            pendingAttendees.clear()
            synchronizedAttendees.clear()
        }
    }

    /**
     * Keeps a list of speaking attendees in a stable order across passes. An attendee keeps its
     * position as long as it stays accepted, new speakers fill positions freed by departed ones,
     * and any extra new speakers are appended at the end.
     */
    class ActiveSpeakersSnapshotProvider : SnapshotProvider() {

        /**
         * Set before each pass launches, because the comparator reads it to judge speaker state.
         */
        private var syncTime: Long = 0

        private val jniAttendees: MutableList<Attendee> = ArrayList()
        private val pendingAttendees: MutableList<Attendee> = ArrayList()
        private val synchronizedAttendees: MutableList<Attendee> = ArrayList()

        /**
         * This list persists across passes and, unlike the other lists, is cleared only by reset.
         * Within a pass, a null entry marks a slot freed by an attendee that is no longer
         * accepted.
         */
        private val activeSpeakers: MutableList<Attendee?> = ArrayList()

        /**
         * Active speakers sort by ascending last active time, and they come before silent ones.
         * Silent attendees sort by creation time. Because sync adds only non-silent attendees, the
         * first branch decides in practice: times 500 and 800 put the 500 attendee first.
         */
        private val activeSpeakersComparator: Comparator<Attendee?> = Comparator { attendee1: Attendee?, attendee2: Attendee? ->
            val isActiveSpeaker1 = (attendee1 != null && attendee1.getActiveSpeakerState(syncTime) != Attendee.ACTIVE_SPEAKER_SILENT)
            val isActiveSpeaker2 = (attendee2 != null && attendee2.getActiveSpeakerState(syncTime) != Attendee.ACTIVE_SPEAKER_SILENT)

            if (isActiveSpeaker1 && isActiveSpeaker2) {
                val attendee1LastActiveTime = attendee1?.activeSpeakerLastActiveTime ?: 0
                val attendee2LastActiveTime = attendee2?.activeSpeakerLastActiveTime ?: 0

                return@Comparator attendee1LastActiveTime.compareTo(attendee2LastActiveTime)
            }

            if (isActiveSpeaker1) {
                return@Comparator -1
            }

            if (!isActiveSpeaker2) {
                val attendee1CreatedTime = attendee1?.creationTime ?: 0
                val attendee2CreatedTime = attendee2?.creationTime ?: 0

                return@Comparator attendee1CreatedTime.compareTo(attendee2CreatedTime)
            }

            // This covers the case where only attendee2 is active, so attendee2 sorts first.
            1
        }

        override val source: Source = Source.ACTIVE_SPEAKERS

        override val snapshot: List<Attendee>
            get() = synchronizedAttendees

        override fun isAttendeeAccepted(
            jniClient: JniMeetingClient,
            attendee: Attendee?,
            syncTime: Long,
            filter: Filter?,
            textFilter: String?,
            reactionFilter: Int?,
            subConferenceFilter: IntArray?,
        ): Boolean {
            if (!super.isAttendeeAccepted(jniClient, attendee, syncTime, filter, textFilter, reactionFilter, subConferenceFilter)) {
                return false
            }

            if (jniClient.jniSessionController.isClientAttendee(attendee)) {
                return false
            }

            if (attendee == null || !attendee.isInSubConference(jniClient.jniSessionController.clientSessionSubConferenceNumber)) {
                return false
            }

            if (attendee.isInLobby) {
                return false
            }

            return true
        }

        override fun sync(
            syncTrigger: SyncTrigger,
            syncTime: Long,
            syncScope: CoroutineScope,
            filter: Filter?,
            textFilter: String?,
            reactionFilter: Int?,
            subConferenceFilter: IntArray?,
        ): Job {
            // This is assigned before launching, so the comparator and the silence check below use
            // this pass's time.
            this.syncTime = syncTime

            return syncScope.launch {

                var execTime = SystemClock.elapsedRealtime()

                jniAttendees.clear()
                pendingAttendees.clear()

                val jniClient = JniMeetingClient.Instance.get(-1)
                // When no client instance exists, none of the lists change and the previous result
                // stays published.
                if (jniClient != null) {
                    val jniAttendees = jniClient.jniAttendeeController.attendees
                    jniAttendees.copy(this@ActiveSpeakersSnapshotProvider.jniAttendees)

                    // Existing entries are checked again against the current native record, looked
                    // up by id. A missing record or a failed check turns the slot into null. A
                    // kept slot holds the earlier object and no longer needs to be speaking.
                    activeSpeakers.forEachIndexed { index, attendee ->
                        val jniAttendee = attendee?.let { speaker ->
                            jniClient.jniAttendeeController.attendees.findAttendeeById(speaker.id)
                        }
                        activeSpeakers[index] = attendee.takeIf {
                            isAttendeeAccepted(jniClient, jniAttendee, syncTime, filter, textFilter, reactionFilter, subConferenceFilter)
                        }
                    }

                    execTime = yield(execTime)

                    // New candidates must not already hold a slot, must be accepted, and must not
                    // be silent at syncTime.
                    this@ActiveSpeakersSnapshotProvider.jniAttendees.forEach { attendee ->
                        val notFilteredByActiveSpeakers = !activeSpeakers.any { speaker ->
                            speaker != null && speaker.id == attendee.id
                        }

                        if (notFilteredByActiveSpeakers &&
                            isAttendeeAccepted(jniClient, attendee, syncTime, filter, textFilter, reactionFilter, subConferenceFilter) &&
                            Attendee.ACTIVE_SPEAKER_SILENT != attendee.getActiveSpeakerState(this@ActiveSpeakersSnapshotProvider.syncTime)
                        ) {
                            pendingAttendees.add(attendee)
                        }
                        execTime = yield(execTime)
                    }

                    execTime = yield(execTime)

                    // Earlier-active speakers are placed into free slots first.
                    pendingAttendees.sortWith(activeSpeakersComparator)

                    execTime = yield(execTime)

                    // With slots [A, null, C] and new speakers [D, E], D takes slot 1 and E is
                    // appended, giving [A, D, C, E].
                    pendingAttendees.forEach { attendee ->
                        if (!addAttendeeInVacantSlot(activeSpeakers, attendee)) {
                            activeSpeakers.add(attendee)
                        }
                        execTime = yield(execTime)
                    }

                    // Slots that no new speaker filled are dropped, so the next pass starts with
                    // no null entries.
                    activeSpeakers.removeAll { speaker -> speaker == null }

                    execTime = yield(execTime)

                    synchronizedAttendees.clear()
                    synchronizedAttendees.addAll(activeSpeakers.filterNotNull())
                }
            }
        }

        /**
         * Clearing activeSpeakers discards the stable order, so the next pass rebuilds it from
         * scratch.
         */
        override fun reset() {
            jniAttendees.clear()
            pendingAttendees.clear()
            synchronizedAttendees.clear()
            activeSpeakers.clear()
        }

        /**
         * Writes the attendee into the first null slot and returns true. It returns false when the
         * list has no null slot.
         */
        private fun addAttendeeInVacantSlot(list: MutableList<Attendee?>, attendee: Attendee): Boolean {
            list.forEachIndexed { index, instance ->
                if (instance == null) {
                    list[index] = attendee
                    return true
                }
            }
            return false
        }
    }

    /**
     * Lists attendees with a Q&A request or an active Q&A talk, ordered by request time. The
     * client's own attendee is excluded.
     */
    class QaQueueSnapshotProvider : SnapshotProvider() {

        private val jniAttendees: MutableList<Attendee> = ArrayList()
        private val pendingAttendees: MutableList<Attendee> = ArrayList()
        private val synchronizedAttendees: MutableList<Attendee> = ArrayList()

        /**
         * Attendees in Q&A sort first, by ascending qaRequestTime, and the others by creation
         * time. Since sync adds only Q&A attendees, the request time decides in practice.
         */
        private val comparator: Comparator<Attendee?> = Comparator { attendee1: Attendee?, attendee2: Attendee? ->

            val isQa1 = (attendee1 != null && (attendee1.isQaRequest || attendee1.isQaTalk))
            val isQa2 = (attendee2 != null && (attendee2.isQaRequest || attendee2.isQaTalk))

            if (isQa1 && isQa2) {
                val attendee1QaRequestTime = attendee1?.qaRequestTime ?: 0
                val attendee2QaRequestTime = attendee2?.qaRequestTime ?: 0

                return@Comparator attendee1QaRequestTime.compareTo(attendee2QaRequestTime)
            }

            if (isQa1) {
                return@Comparator -1
            }

            if (!isQa2) {
                val attendee1CreationTime = attendee1?.creationTime ?: 0
                val attendee2CreationTime = attendee2?.creationTime ?: 0

                return@Comparator attendee1CreationTime.compareTo(attendee2CreationTime)
            }

            1
        }

        override val source: Source = Source.QA_QUEUE

        override val snapshot: List<Attendee>
            get() = synchronizedAttendees

        override fun isAttendeeAccepted(
            jniClient: JniMeetingClient,
            attendee: Attendee?,
            syncTime: Long,
            filter: Filter?,
            textFilter: String?,
            reactionFilter: Int?,
            subConferenceFilter: IntArray?,
        ): Boolean {
            if (!super.isAttendeeAccepted(jniClient, attendee, syncTime, filter, textFilter, reactionFilter, subConferenceFilter)) {
                return false
            }

            if (jniClient.jniSessionController.isClientAttendee(attendee)) {
                return false
            }

            // The sub-conference is always 0 here, whatever sub-conference the client is in, and
            // moderators get no exception.
            if (attendee == null || !attendee.isInSubConference(0)) {
                return false
            }

            if (attendee.isInLobby) {
                return false
            }

            return true
        }

        override fun sync(
            syncTrigger: SyncTrigger,
            syncTime: Long,
            syncScope: CoroutineScope,
            filter: Filter?,
            textFilter: String?,
            reactionFilter: Int?,
            subConferenceFilter: IntArray?,
        ): Job {
            return syncScope.launch {

                var execTime = SystemClock.elapsedRealtime()

                jniAttendees.clear()
                pendingAttendees.clear()

                val jniClient = JniMeetingClient.Instance.get(-1)
                if (jniClient != null) {

                    val jniAttendees = jniClient.jniAttendeeController.attendees
                    jniAttendees.copy(this@QaQueueSnapshotProvider.jniAttendees)

                    this@QaQueueSnapshotProvider.jniAttendees.forEach { attendee ->
                        if ((attendee.isQaRequest or attendee.isQaTalk) &&
                            isAttendeeAccepted(jniClient, attendee, syncTime, filter, textFilter, reactionFilter, subConferenceFilter) &&
                            !jniClient.jniSessionController.isClientAttendee(attendee)
                        ) {
                            pendingAttendees.add(attendee)
                        }
                        execTime = yield(execTime)
                    }
                }

                execTime = yield(execTime)

                pendingAttendees.sortWith(comparator)

                execTime = yield(execTime)

                synchronizedAttendees.clear()
                synchronizedAttendees.addAll(pendingAttendees)
            }
        }

        override fun reset() {
            jniAttendees.clear()
            pendingAttendees.clear()
            synchronizedAttendees.clear()
        }
    }

    /**
     * Lists the attendees the client may send chat messages to, moderators first and then by name.
     * The client's own attendee is excluded in sync.
     */
    class ChatRecipientsSnapshotProvider : SnapshotProvider() {

        private val jniAttendees: MutableList<Attendee> = ArrayList()
        private val pendingAttendees: MutableList<Attendee> = ArrayList()
        private val synchronizedAttendees: MutableList<Attendee> = ArrayList()

        /**
         * Moderators sort first, then attendees are ordered by lower-case primary identifier. A
         * null attendee's name is empty, so it sorts first among non-moderators.
         */
        private val comparator: Comparator<Attendee?> = Comparator { attendee1: Attendee?, attendee2: Attendee? ->
            val attendee1IsModerator = (attendee1 != null && attendee1.roleType == Attendee.ROLE_MODERATOR)
            val attendee2IsModerator = (attendee2 != null && attendee2.roleType == Attendee.ROLE_MODERATOR)

            if (attendee1IsModerator && !attendee2IsModerator) {
                return@Comparator -1
            } else if (!attendee1IsModerator && attendee2IsModerator) {
                return@Comparator 1
            }

            val attendee1Name = attendee1?.uiPrimaryIdentifierLowerCase ?: ""
            val attendee2Name = attendee2?.uiPrimaryIdentifierLowerCase ?: ""
            attendee1Name.compareTo(attendee2Name)
        }

        override val source: Source = Source.CHAT_RECIPIENTS

        override val snapshot: List<Attendee>
            get() = synchronizedAttendees

        override fun isAttendeeAccepted(
            jniClient: JniMeetingClient,
            attendee: Attendee?,
            syncTime: Long,
            filter: Filter?,
            textFilter: String?,
            reactionFilter: Int?,
            subConferenceFilter: IntArray?,
        ): Boolean {
            if (!super.isAttendeeAccepted(jniClient, attendee, syncTime, filter, textFilter, reactionFilter, subConferenceFilter)) {
                return false
            }

            if (!jniClient.jniSessionController.isModerator &&
                (attendee == null || !attendee.isInSubConference(jniClient.jniSessionController.clientSessionSubConferenceNumber))
            ) {
                return false
            }

            if (attendee == null || attendee.isInLobby) {
                return false
            }

            // A chat attribute of 0 rejects every attendee, so the list comes out empty.
            if (jniClient.jniMeetingAttributes.chatAttribute == 0) {
                return false
            }

            // Only a non-moderator client is restricted. Bit 4 of the chat policy allows
            // moderators, and bit 2 allows everyone else. A policy of 6 keeps both groups, 4 keeps
            // only moderators, and 0 rejects everyone.
            if (!jniClient.jniSessionController.isModerator) {
                if ((jniClient.jniMeetingAttributes.chatPolicyAttribute and 4) == 0 &&
                    attendee.roleType == Attendee.ROLE_MODERATOR
                ) {
                    return false
                }

                if ((jniClient.jniMeetingAttributes.chatPolicyAttribute and 2) == 0 &&
                    attendee.roleType != Attendee.ROLE_MODERATOR
                ) {
                    return false
                }
            }

            return true
        }

        override fun sync(
            syncTrigger: SyncTrigger,
            syncTime: Long,
            syncScope: CoroutineScope,
            filter: Filter?,
            textFilter: String?,
            reactionFilter: Int?,
            subConferenceFilter: IntArray?,
        ): Job {
            return syncScope.launch {

                var execTime = SystemClock.elapsedRealtime()

                jniAttendees.clear()
                pendingAttendees.clear()

                val jniClient = JniMeetingClient.Instance.get(-1)
                if (jniClient != null) {
                    val jniAttendees = jniClient.jniAttendeeController.attendees
                    jniAttendees.copy(this@ChatRecipientsSnapshotProvider.jniAttendees)

                    this@ChatRecipientsSnapshotProvider.jniAttendees.forEach { attendee ->
                        if (isAttendeeAccepted(jniClient, attendee, syncTime, filter, textFilter, reactionFilter, subConferenceFilter) &&
                            !jniClient.jniSessionController.isClientAttendee(attendee)
                        ) {
                            pendingAttendees.add(attendee)
                        }
                        execTime = yield(execTime)
                    }
                }

                execTime = yield(execTime)

                pendingAttendees.sortWith(comparator)

                execTime = yield(execTime)

                synchronizedAttendees.clear()
                synchronizedAttendees.addAll(pendingAttendees)
            }
        }

        override fun reset() {
            jniAttendees.clear()
            pendingAttendees.clear()
            synchronizedAttendees.clear()
        }
    }

    /**
     * Each value matches exactly one provider in snapshotProviders.
     */
    enum class Source {
        ALL_ATTENDEES,
        LOBBY,
        ACTIVE_SPEAKERS,
        QA_QUEUE,
        CHAT_RECIPIENTS,
    }

    /**
     * The declaration order matters, because sync() merges triggers with maxOf by ordinal. For
     * example, a pending ACTIVE_SPEAKERS trigger followed by ATTENDEES becomes ATTENDEES.
     */
    enum class SyncTrigger {
        UNDEFINED,
        ACTIVE_SPEAKERS,
        ATTENDEES,
        CONDITIONS,
    }

    /**
     * Null and NONE behave the same in isAttendeeAccepted: neither restricts the list.
     */
    enum class Filter {
        NONE,
        RAISED_HANDS,
        SPEAKERS,
        UNMUTED,
        HOSTS,
    }

    /**
     * The no-argument constructor binds to the Looper of the thread that creates this object, so
     * construction must happen on a thread that has one.
     */
    private val handler = Handler()
    /**
     * This is the latest provider job. While it is active, new passes are reposted instead of
     * started.
     */
    private var syncJob: Job? = null
    /**
     * The time is captured once per pass and handed to the provider, so every check in that pass
     * uses the same instant.
     */
    private var syncTime: Long = 0

    private val syncRunnable: Runnable = Runnable { sync() }
    /**
     * Runs syncRunnable through the handler, configured with 1000 and the DEFAULT policy.
     * sync(..., true) asks it to forceRun.
     */
    private val syncHandler = TimedHandler(handler, 1000, TimedHandler.Policy.DEFAULT)
    /**
     * Passes run on the main dispatcher, so the lists they mutate are read and written on the main
     * thread.
     */
    private val syncScope = CoroutineScope(Dispatchers.Main)

    /**
     * Holds the strongest trigger not yet handled. UNDEFINED means no pass is pending.
     */
    private var syncTrigger = SyncTrigger.UNDEFINED

    /**
     * There is one provider per Source. reset() clears every provider, not only the selected one.
     */
    private val snapshotProviders: Array<SnapshotProvider> = arrayOf(
        AllAttendeesSnapshotProvider(),
        LobbySnapshotProvider(),
        ActiveSpeakersSnapshotProvider(),
        QaQueueSnapshotProvider(),
        ChatRecipientsSnapshotProvider(),
    )

    /**
     * Changing the view cancels the running pass, clears all lists and runs a CONDITIONS pass
     * immediately. Setting the same value again does nothing.
     */
    var source: Source = Source.ALL_ATTENDEES
        set(value) {
            if (field != value) {
                field = value
                reset()
                sync(SyncTrigger.CONDITIONS, true)
            }
        }

    var filter: Filter? = null
        set(value) {
            if (field != value) {
                field = value
                reset()
                sync(SyncTrigger.CONDITIONS, true)
            }
        }

    /**
     * The setter stores the text as given but keeps a lowercased copy, which is what providers
     * receive.
     */
    var textFilter: String? = null
        set(value) {
            if (field != value) {
                field = value

                // This uses the default locale, matching the lower-case identifiers it is compared
                // against. A null filter stays null.
                lowerCaseTextFilter = field?.lowercase(Locale.getDefault())

                reset()
                sync(SyncTrigger.CONDITIONS, true)
            }
        }
    private var lowerCaseTextFilter: String? = null

    var reactionFilter: Int? = null
        set(value) {
            if (field != value) {
                field = value
                reset()
                sync(SyncTrigger.CONDITIONS, true)
            }
        }

    /**
     * The arrays are compared by content, so assigning a new array with the same numbers does not
     * reset the lists or start a pass.
     */
    var subConferenceFilter: IntArray? = null
        set(value) {
            if (!field.contentEquals(value)) {
                field = value
                reset()
                sync(SyncTrigger.CONDITIONS, true)
            }
        }

    /**
     * Returns the selected provider's live published list. The next completed pass replaces its
     * contents.
     */
    fun getAttendees(): List<Attendee> {
        return getSnapshotProvider().snapshot
    }

    /**
     * Creating, destroying or changing the state of the client instance forces an immediate full
     * pass.
     */
    private val jniMeetingClientListener: JniMeetingClient.InstanceListener =
        object : JniMeetingClient.InstanceListenerImpl() {

            override fun onJniMeetingClientCreated(jniClient: JniMeetingClient) {
                sync(SyncTrigger.ATTENDEES, true)
            }

            override fun onJniMeetingClientDestroyed() {
                sync(SyncTrigger.ATTENDEES, true)
            }

            override fun onStateChanged(jniClient: JniMeetingClient, state: Int, flags: Int) {
                sync(SyncTrigger.ATTENDEES, true)
            }
        }

    private val jniAttendeeControllerListener: JniAttendeeController.Listener =
        object : JniAttendeeController.ListenerImpl() {

            // Every listed action requests a full attendee pass, except the active-speaker action.
            // That one requests an ACTIVE_SPEAKERS pass, which runs only while the active-speakers
            // view is selected.
            override fun onAttendeeAction(session: Session, action: Int, actionFlags: Int) {
                if (action == JniAttendeeController.ACTION_ADDED) {
                    sync(SyncTrigger.ATTENDEES)
                } else if (action == JniAttendeeController.ACTION_REMOVED) {
                    sync(SyncTrigger.ATTENDEES)
                } else if (action == JniAttendeeController.ACTION_UPDATED) {
                    sync(SyncTrigger.ATTENDEES)
                } else if (action == 3) {
                    sync(SyncTrigger.ATTENDEES)
                } else if (action == JniAttendeeController.ACTION_ACTIVE_SPEAKER) {
                    sync(SyncTrigger.ACTIVE_SPEAKERS)
                } else if (action == JniAttendeeController.ACTION_MOVED) {
                    sync(SyncTrigger.ATTENDEES)
                }
            }
        }

    private val jniVoiceControllerListener: JniVoiceController.Listener =
        object : JniVoiceController.ListenerImpl() {

            // Voice state changes request a full pass without forcing it, so the TimedHandler
            // decides when it runs.
            override fun onStateChanged(state: Int, flags: Int) {
                sync(SyncTrigger.ATTENDEES)
            }
        }

    /**
     * Session establishment, session start and listening-mode changes force an immediate full
     * pass.
     */
    private val jniSessionControllerListener: JniSessionController.Listener =
        object : JniSessionController.ListenerImpl() {

            override fun onSessionEstablished(sessionId: Long) {
                sync(SyncTrigger.ATTENDEES, true)
            }

            override fun onSessionStarted() {
                sync(SyncTrigger.ATTENDEES, true)
            }

            override fun onSessionListeningModeChanged(listeningMode: Int) {
                sync(SyncTrigger.ATTENDEES, true)
            }
        }

    private val jniMeetingAttributesListener: JniMeetingAttributes.Listener =
        object : JniMeetingAttributes.Listener {

            // Only the show-attendees, chat and chat-policy attributes trigger a pass, because
            // those are the attributes the acceptance checks read.
            override fun onAttributeUpdated(attribute: MeetingAttributes.Attribute?) {
                when (attribute) {
                    is MeetingAttributes.ShowAttendeesAttribute,
                    is MeetingAttributes.ChatAttribute,
                    is MeetingAttributes.ChatPolicyAttribute,
                    -> {
                        sync(SyncTrigger.ATTENDEES, true)
                    }
                }
            }
        }

    /**
     * Registers the listeners first, so changes arriving during the initial forced pass still
     * schedule a later pass.
     */
    fun initialize() {
        JniMeetingClient.Instance.addListener(jniMeetingClientListener)
        JniMeetingClient.Instance.addAttendeeControllerListener(jniAttendeeControllerListener)
        JniMeetingClient.Instance.addVoiceControllerListener(jniVoiceControllerListener)
        JniMeetingClient.Instance.addSessionControllerListener(jniSessionControllerListener)
        JniMeetingClient.Instance.addMeetingAttributesListener(jniMeetingAttributesListener)

        sync(SyncTrigger.ATTENDEES, true)
    }

    /**
     * The listeners are removed before the scope is cancelled, so no callback can post new work
     * afterward.
     */
    fun destroy() {
        JniMeetingClient.Instance.removeListener(jniMeetingClientListener)
        JniMeetingClient.Instance.removeAttendeeControllerListener(jniAttendeeControllerListener)
        JniMeetingClient.Instance.removeVoiceControllerListener(jniVoiceControllerListener)
        JniMeetingClient.Instance.removeSessionControllerListener(jniSessionControllerListener)
        JniMeetingClient.Instance.removeMeetingAttributesListener(jniMeetingAttributesListener)
        // No posted or running pass outlives the provider
        handler.removeCallbacksAndMessages(null)
        // After cancellation, any launch on this scope returns a job that is already cancelled, so
        // later calls to sync() start no pass.
        syncScope.cancel()
    }

    fun sync(syncTrigger: SyncTrigger, immediately: Boolean = false) {
        // The stronger trigger is kept, so a CONDITIONS or ATTENDEES request is never downgraded
        // by a later ACTIVE_SPEAKERS one.
        this.syncTrigger = maxOf(this.syncTrigger, syncTrigger)
        syncHandler.post(syncRunnable)
        if (immediately) {
            syncHandler.forceRun()
        }
    }

    /**
     * Cancelling the job stops the running pass at its next yield, before it can publish into the
     * lists cleared below.
     */
    fun reset() {
        syncJob?.cancel()
        syncJob = null

        snapshotProviders.forEach { provider ->
            provider.reset()
        }
    }

    /**
     * Falls back to the first provider (all attendees) when no provider's source matches.
     */
    private fun getSnapshotProvider(): SnapshotProvider {
        return source.let { source ->
            snapshotProviders.firstOrNull { provider ->
                provider.source == source
            }
        } ?: snapshotProviders.first()
    }

    /**
     * Runs from syncRunnable. It starts at most one provider job at a time and skips triggers that
     * do not concern the selected view.
     */
    private fun sync() {
        val job = syncJob
        // A pass is already running, so the pending trigger is posted again and will be handled
        // after this pass.
        if (job != null && job.isActive) {
            sync(syncTrigger)
            return
        }

        if (syncTrigger == SyncTrigger.UNDEFINED) {
            return
        }

        // An ACTIVE_SPEAKERS trigger on another view does not start a pass. It stays pending and
        // is merged with the next trigger.
        val canSync = when (syncTrigger) {
            SyncTrigger.UNDEFINED -> {
                false
            }
            SyncTrigger.ACTIVE_SPEAKERS -> {
                source == Source.ACTIVE_SPEAKERS
            }
            SyncTrigger.ATTENDEES,
            SyncTrigger.CONDITIONS,
            -> {
                true
            }
        }

        if (!canSync) {
            return
        }

        // The trigger is cleared before launching, so requests arriving during the pass build a
        // new pending trigger for the next pass.
        syncTrigger = SyncTrigger.UNDEFINED
        syncTime = SystemClock.elapsedRealtime()
        syncJob = getSnapshotProvider().sync(
            syncTrigger,
            syncTime,
            syncScope,
            filter,
            lowerCaseTextFilter,
            reactionFilter,
            subConferenceFilter,
        )
    }
}

// Stand-in for the native meeting engine's session controller (the engine itself is not here).
package com.telvovia.meetingclient.jni;

import android.os.SystemClock;

import com.telvovia.meetingclient.jni.model.Attendee;
import com.telvovia.meetingclient.jni.model.Attendees;
import com.telvovia.meetingclient.jni.model.MeetingAttributes;
import com.telvovia.meetingclient.jni.model.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class JniSessionController {
    public static final int STATE_IDLE = 0;
    public static final int STATE_STARTING = 1;
    public static final int STATE_ESTABLISHED = 2;
    public static final int STATE_JOINED = 3;
    public static final int STATE_CLOSED = 4;

    public interface Listener {
        void onSessionStarted();

        void onSessionEstablished(long sessionId);

        void onSessionJoined();

        void onSessionPinChanged(String pin);

        void onSessionRecordingWarning(String text);

        void onSessionRecordingFailure(String text);

        void onSessionSoftPhoneRecordingWarning(String text);

        void onSessionSoftPhoneRecordingFailure(String text);

        void onSessionRingingTerminated(boolean busySignal);

        void onSessionPasswordRequired();

        void onSessionLobbyAdmit();

        void onSessionLobbyReject();

        void onSessionTimeLimit(int duration, int timeLeft);

        void onSessionListeningModeChanged(int listeningMode);

        void onSubConferenceRoomChanged(int[] ids);

        void onSessionSetTimer(int timerId, int delay, String action, String[] params);

        void onSessionExecTimer(int timerId);

        void onSessionDeleteTimer(int timerId);

        void onSessionChatMessage(long senderAttendeeId, long recipientAttendeeId, String text);

        void onSessionFeaturesChanged(int features);
    }

    public static class ListenerImpl implements Listener {
        @Override
        public void onSessionStarted() {
        }

        @Override
        public void onSessionEstablished(long sessionId) {
        }

        @Override
        public void onSessionJoined() {
        }

        @Override
        public void onSessionPinChanged(String pin) {
        }

        @Override
        public void onSessionRecordingWarning(String text) {
        }

        @Override
        public void onSessionRecordingFailure(String text) {
        }

        @Override
        public void onSessionSoftPhoneRecordingWarning(String text) {
        }

        @Override
        public void onSessionSoftPhoneRecordingFailure(String text) {
        }

        @Override
        public void onSessionRingingTerminated(boolean busySignal) {
        }

        @Override
        public void onSessionPasswordRequired() {
        }

        @Override
        public void onSessionLobbyAdmit() {
        }

        @Override
        public void onSessionLobbyReject() {
        }

        @Override
        public void onSessionTimeLimit(int duration, int timeLeft) {
        }

        @Override
        public void onSessionListeningModeChanged(int listeningMode) {
        }

        @Override
        public void onSubConferenceRoomChanged(int[] ids) {
        }

        @Override
        public void onSessionSetTimer(int timerId, int delay, String action, String[] params) {
        }

        @Override
        public void onSessionExecTimer(int timerId) {
        }

        @Override
        public void onSessionDeleteTimer(int timerId) {
        }

        @Override
        public void onSessionChatMessage(long senderAttendeeId, long recipientAttendeeId, String text) {
        }

        @Override
        public void onSessionFeaturesChanged(int features) {
        }
    }

    // Meeting-wide switches the bridge keeps; a moderator turns them on and off
    public static final int FEATURE_LOCK = 1;
    public static final int FEATURE_GROUP_MUTE = 2;
    public static final int FEATURE_RECORDING = 4;
    public static final int FEATURE_QA = 8;
    public static final int FEATURE_SOFT_PHONE_RECORDING = 16;
    public static final int FEATURE_BROADCAST = 32;

    public static class Timer {
        public final int id;
        public final String action;
        public final String[] params;
        // System.currentTimeMillis() milliseconds
        public final long timeoutAt;

        Timer(int id, String action, String[] params, long timeoutAt) {
            this.id = id;
            this.action = action;
            this.params = params;
            this.timeoutAt = timeoutAt;
        }
    }

    public static boolean isSessionConnected(int state) {
        return state == STATE_ESTABLISHED || state == STATE_JOINED;
    }

    private final JniMeetingClient client;
    private int state = STATE_IDLE;
    private Session clientSession;
    // Breakout room numbers (1 and up; 0 is the main room) with their custom names
    private final TreeMap<Integer, String> rooms = new TreeMap<>();
    private final Map<Integer, Runnable> timers = new HashMap<>();
    private final Map<Integer, Timer> timerInfos = new TreeMap<>();
    private int nextTimerId = 1;
    private long conferenceId;
    private int features;
    private String softPhoneRecordingCallId = "";
    private String broadcastUrl = "";
    private boolean broadcastScreenSharing;
    private long broadcastStartTime;
    private int broadcastStartPosition;
    private int broadcastDuration;
    private int timeLimitDuration;
    private int timeLimitTimeLeft;
    private long timeLimitUpdateTime;

    JniSessionController(JniMeetingClient client) {
        this.client = client;
    }

    public int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
    }

    void establish(Session session) {
        clientSession = session;
        conferenceId = JniMeetingClient.nextId();
        state = STATE_ESTABLISHED;
        long id = session.getId();
        JniMeetingClient.Instance.notify(JniMeetingClient.Instance.sessionListeners, l -> l.onSessionEstablished(id));
    }

    void close() {
        state = STATE_CLOSED;
        for (Runnable timer : timers.values()) {
            JniMeetingClient.Instance.cancel(timer);
        }
        timers.clear();
        timerInfos.clear();
    }

    public long getConferenceId() {
        return conferenceId;
    }

    // The client's moderator PIN for this conference
    public String getPin() {
        return client.params.moderatorPin;
    }

    /**
     * Answers the bridge's password request; a wrong one closes the session with "Incorrect
     * password".
     */
    public void providePassword(String password) {
        client.providePassword(password);
    }

    public int getTimeLimitDuration() {
        return timeLimitDuration;
    }

    public int getTimeLimitTimeLeft() {
        return timeLimitTimeLeft;
    }

    // SystemClock.elapsedRealtime() seconds of the bridge's last time limit report
    public long getTimeLimitUpdateTime() {
        return timeLimitUpdateTime;
    }

    void setTimeLimit(int duration, int timeLeft) {
        timeLimitDuration = duration;
        timeLimitTimeLeft = timeLeft;
        timeLimitUpdateTime = SystemClock.elapsedRealtime() / 1000;
        JniMeetingClient.Instance.notify(JniMeetingClient.Instance.sessionListeners, l -> l.onSessionTimeLimit(duration, timeLeft));
    }

    public int getFeatures() {
        return features;
    }

    public boolean isFeatureActive(int feature) {
        return (features & feature) != 0;
    }

    /**
     * Group mute mutes every attendee but the moderators; recording needs the recording attribute.
     */
    public void setFeatureActive(int feature, boolean active) {
        if (!isSessionConnected(state) || isFeatureActive(feature) == active) {
            return;
        }
        if (active && feature == FEATURE_RECORDING) {
            MeetingAttributes.RecordingAttribute recording = client.getJniMeetingAttributes().getAttributes().getAttribute(MeetingAttributes.RecordingAttribute.class);
            if (recording == null || recording.getIntValue() == 0) {
                return;
            }
        }
        features = active ? features | feature : features & ~feature;
        if (active && feature == FEATURE_GROUP_MUTE) {
            Attendees attendees = client.getJniAttendeeController().getAttendees();
            for (int i = 0; i < attendees.getCount(); i++) {
                if (attendees.get(i).getRoleType() != Attendee.ROLE_MODERATOR) {
                    for (Session session : attendees.get(i).getSessions()) {
                        if (!session.isMute()) {
                            session.setMute(true);
                            client.getJniAttendeeController().updated(session, JniAttendeeController.FLAG_AUDIO);
                        }
                    }
                }
            }
            client.updateMedia();
        }
        int changed = features;
        JniMeetingClient.Instance.notify(JniMeetingClient.Instance.sessionListeners, l -> l.onSessionFeaturesChanged(changed));
    }

    public String getSoftPhoneRecordingCallId() {
        return softPhoneRecordingCallId;
    }

    /**
     * Records the soft-phone call through the bridge, or stops with an empty call id.
     */
    public void setSoftPhoneRecording(String callId, String phoneNumber, String name) {
        softPhoneRecordingCallId = callId;
        if (!callId.isEmpty()) {
            features &= ~FEATURE_SOFT_PHONE_RECORDING;
        }
        setFeatureActive(FEATURE_SOFT_PHONE_RECORDING, !callId.isEmpty());
    }

    /**
     * Plays a media file into the meeting, as audio or as a shared screen.
     */
    public void startBroadcast(String url, boolean screenSharing, String password) {
        broadcastUrl = url;
        broadcastScreenSharing = screenSharing;
        broadcastStartPosition = 0;
        broadcastDuration = 0;
        broadcastStartTime = SystemClock.elapsedRealtime();
        features &= ~FEATURE_BROADCAST;
        setFeatureActive(FEATURE_BROADCAST, true);
    }

    public void stopBroadcast() {
        broadcastUrl = "";
        setFeatureActive(FEATURE_BROADCAST, false);
    }

    public void seekBroadcast(int position) {
        if (isFeatureActive(FEATURE_BROADCAST)) {
            broadcastStartPosition = position;
            broadcastStartTime = SystemClock.elapsedRealtime();
        }
    }

    public String getBroadcastUrl() {
        return broadcastUrl;
    }

    public boolean isBroadcastScreenSharing() {
        return broadcastScreenSharing;
    }

    // Seconds played; the duration is the one the bridge reports (0 until then)
    public int getBroadcastPosition() {
        return isFeatureActive(FEATURE_BROADCAST)
                ? broadcastStartPosition + (int) ((SystemClock.elapsedRealtime() - broadcastStartTime) / 1000) : 0;
    }

    public int getBroadcastDuration() {
        return broadcastDuration;
    }

    void setBroadcastDuration(int duration) {
        if (isFeatureActive(FEATURE_BROADCAST)) {
            broadcastDuration = duration;
        }
    }

    /**
     * Asks a question in the Q&A queue, or withdraws it.
     */
    public void setQuestionRequested(boolean requested) {
        setQuestionRequested(clientSession, requested);
    }

    void setQuestionRequested(Session session, boolean requested) {
        Attendee attendee = session != null ? session.getAttendee() : null;
        if (attendee != null && isFeatureActive(FEATURE_QA) && attendee.isQaRequest() != requested) {
            attendee.setQaRequest(requested, System.currentTimeMillis());
            client.getJniAttendeeController().updated(session, 0);
        }
    }

    public long getClientSessionId() {
        return clientSession != null ? clientSession.getId() : 0;
    }

    public Session getClientSession() {
        return clientSession;
    }

    public Attendee getClientAttendee() {
        return clientSession != null ? clientSession.getAttendee() : null;
    }

    public boolean isClientAttendee(Attendee attendee) {
        return attendee != null && attendee.findSessionIndexBySessionId(getClientSessionId()) >= 0;
    }

    public boolean isModerator() {
        Attendee attendee = getClientAttendee();
        return attendee != null && attendee.getRoleType() == Attendee.ROLE_MODERATOR;
    }

    public int getClientSessionSubConferenceNumber() {
        return clientSession != null ? clientSession.getSubConferenceNumber() : 0;
    }

    public void setReaction(int reactionType) {
        if (clientSession != null && clientSession.getBaseAttributes().mReactionType != reactionType) {
            clientSession.getBaseAttributes().mReactionType = reactionType;
            client.getJniAttendeeController().updated(clientSession, JniAttendeeController.FLAG_REACTION);
        }
    }

    /**
     * Sends to one attendee, or to everyone with recipient 0. Returns false when chat is off for
     * this meeting.
     */
    public boolean sendChatMessage(long recipientAttendeeId, String text) {
        if (!isSessionConnected(state) || !client.params.chatEnabled
                || client.getJniMeetingAttributes().getChatAttribute() == 0) {
            return false;
        }
        reportChatMessage(getClientAttendee().getId(), recipientAttendeeId, text);
        return true;
    }

    void reportChatMessage(long senderAttendeeId, long recipientAttendeeId, String text) {
        JniMeetingClient.Instance.notify(JniMeetingClient.Instance.sessionListeners,
                l -> l.onSessionChatMessage(senderAttendeeId, recipientAttendeeId, text));
    }

    public int[] getRooms() {
        int[] numbers = new int[rooms.size()];
        int i = 0;
        for (int number : rooms.keySet()) {
            numbers[i++] = number;
        }
        return numbers;
    }

    /**
     * Sets the number of breakout rooms; rooms above the count are closed.
     */
    public void createRooms(int count) {
        for (int number = 1; number <= count; number++) {
            rooms.putIfAbsent(number, "");
        }
        while (!rooms.isEmpty() && rooms.lastKey() > count) {
            closeRoomAttendees(rooms.pollLastEntry().getKey());
        }
        roomsChanged();
    }

    public void closeRoom(int roomNumber) {
        if (rooms.remove(roomNumber) != null) {
            closeRoomAttendees(roomNumber);
            roomsChanged();
        }
    }

    public void closeAllRooms() {
        while (!rooms.isEmpty()) {
            closeRoomAttendees(rooms.pollFirstEntry().getKey());
        }
        roomsChanged();
    }

    public String getRoomCustomName(int roomNumber) {
        return rooms.get(roomNumber);
    }

    public void setRoomCustomName(int roomNumber, String customName) {
        if (rooms.containsKey(roomNumber)) {
            rooms.put(roomNumber, customName);
            roomsChanged();
        }
    }

    /**
     * Moves the attendee to a breakout room, or back to the main room with 0.
     */
    public void moveAttendee(long attendeeId, int roomNumber) {
        Attendee attendee = client.getJniAttendeeController().getAttendees().findAttendeeById(attendeeId);
        if (attendee == null || (roomNumber != 0 && !rooms.containsKey(roomNumber))) {
            return;
        }
        for (Session session : attendee.getSessions()) {
            if (session.getSubConferenceNumber() != roomNumber) {
                session.setSubConferenceNumber(roomNumber);
                client.getJniAttendeeController().moved(session);
            }
        }
    }

    private void closeRoomAttendees(int roomNumber) {
        for (int i = 0; i < client.getJniAttendeeController().getAttendees().getCount(); i++) {
            Attendee attendee = client.getJniAttendeeController().getAttendees().get(i);
            if (attendee.isInSubConference(roomNumber)) {
                moveAttendee(attendee.getId(), 0);
            }
        }
    }

    private void roomsChanged() {
        int[] numbers = getRooms();
        JniMeetingClient.Instance.notify(JniMeetingClient.Instance.sessionListeners, l -> l.onSubConferenceRoomChanged(numbers));
    }

    /**
     * Starts a timer of delay seconds; when it runs out the listeners get onSessionExecTimer.
     */
    public int setTimer(int delay, String action, String[] params) {
        int timerId = nextTimerId++;
        Runnable timer = () -> {
            if (timers.remove(timerId) != null) {
                timerInfos.remove(timerId);
                JniMeetingClient.Instance.notify(JniMeetingClient.Instance.sessionListeners, l -> l.onSessionExecTimer(timerId));
            }
        };
        timers.put(timerId, timer);
        timerInfos.put(timerId, new Timer(timerId, action, params, System.currentTimeMillis() + delay * 1000L));
        JniMeetingClient.Instance.postDelayed(timer, delay * 1000L);
        JniMeetingClient.Instance.notify(JniMeetingClient.Instance.sessionListeners, l -> l.onSessionSetTimer(timerId, delay, action, params));
        return timerId;
    }

    public List<Timer> getTimers() {
        return new ArrayList<>(timerInfos.values());
    }

    public void deleteTimer(int timerId) {
        Runnable timer = timers.remove(timerId);
        timerInfos.remove(timerId);
        if (timer != null) {
            JniMeetingClient.Instance.cancel(timer);
            JniMeetingClient.Instance.notify(JniMeetingClient.Instance.sessionListeners, l -> l.onSessionDeleteTimer(timerId));
        }
    }
}

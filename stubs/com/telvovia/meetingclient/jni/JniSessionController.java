// Stand-in for the native meeting engine's session controller (the engine itself is not here).
package com.telvovia.meetingclient.jni;

import com.telvovia.meetingclient.jni.model.Attendee;
import com.telvovia.meetingclient.jni.model.Session;

import java.util.HashMap;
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
    private int nextTimerId = 1;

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
                JniMeetingClient.Instance.notify(JniMeetingClient.Instance.sessionListeners, l -> l.onSessionExecTimer(timerId));
            }
        };
        timers.put(timerId, timer);
        JniMeetingClient.Instance.postDelayed(timer, delay * 1000L);
        JniMeetingClient.Instance.notify(JniMeetingClient.Instance.sessionListeners, l -> l.onSessionSetTimer(timerId, delay, action, params));
        return timerId;
    }

    public void deleteTimer(int timerId) {
        Runnable timer = timers.remove(timerId);
        if (timer != null) {
            JniMeetingClient.Instance.cancel(timer);
            JniMeetingClient.Instance.notify(JniMeetingClient.Instance.sessionListeners, l -> l.onSessionDeleteTimer(timerId));
        }
    }
}

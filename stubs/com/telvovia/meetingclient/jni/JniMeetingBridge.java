// Stand-in for the native meeting engine: the meeting bridge side, played by the host (the engine itself is not here).
package com.telvovia.meetingclient.jni;

import android.os.SystemClock;

import com.telvovia.meetingclient.jni.model.Attendee;
import com.telvovia.meetingclient.jni.model.Session;

import java.util.function.Consumer;

/**
 * The host side (a test, the start example) plays the meeting bridge with these calls, for what only
 * other attendees or the bridge cause. Each acts on the current meeting once it has joined, and does
 * nothing otherwise.
 */
public final class JniMeetingBridge {
    // The password the bridge asks of joining clients; null for none
    static String password;

    private JniMeetingBridge() {
    }

    public static void requirePassword(String password) {
        JniMeetingBridge.password = password;
    }

    /**
     * Lets the client in from the lobby, or turns it away.
     */
    public static void admitClient(boolean admitted) {
        JniMeetingClient client = JniMeetingClient.Instance.get(JniMeetingClient.STATE_LOBBY);
        if (client != null) {
            client.leaveLobby(admitted);
        }
    }

    /**
     * The bridge offers the client a screen sharing promotion (a JniScreenSharingPromotionState
     * value).
     */
    public static void offerScreenSharingPromotion(int state) {
        JniMeetingClient client = joined();
        if (client != null) {
            client.getJniScreenSharingController().setPromotionState(state);
        }
    }

    public static void setTimeLimit(int duration, int timeLeft) {
        JniMeetingClient client = joined();
        if (client != null) {
            client.getJniSessionController().setTimeLimit(duration, timeLeft);
        }
    }

    private static JniMeetingClient joined() {
        JniMeetingClient client = JniMeetingClient.Instance.get(JniMeetingClient.STATE_ACTIVE | JniMeetingClient.STATE_ON_HOLD);
        return client != null && JniSessionController.isSessionConnected(client.getJniSessionController().getState()) ? client : null;
    }

    /**
     * Another attendee joins the main room with internet audio, unmuted. Returns its id, or 0 when
     * no meeting has joined or the meeting is locked.
     */
    public static long joinAttendee(String name, String secondaryIdentifier, boolean moderator) {
        JniMeetingClient client = joined();
        if (client == null || client.getJniSessionController().isFeatureActive(JniSessionController.FEATURE_LOCK)) {
            return 0;
        }
        Attendee attendee = new Attendee(JniMeetingClient.nextId(), name, secondaryIdentifier,
                moderator ? Attendee.ROLE_MODERATOR : Attendee.ROLE_PARTICIPANT, SystemClock.elapsedRealtime());
        Session session = new Session(JniMeetingClient.nextId(), attendee, false);
        session.setMediaType(Session.MEDIA_VOIP_AUDIO, true);
        attendee.getSessions().add(session);
        client.getJniAttendeeController().add(attendee);
        return attendee.getId();
    }

    public static void leaveAttendee(long attendeeId) {
        JniMeetingClient client = joined();
        Attendee attendee = client != null ? client.getJniAttendeeController().getAttendees().findAttendeeById(attendeeId) : null;
        if (attendee != null && !client.getJniSessionController().isClientAttendee(attendee)) {
            client.getJniAttendeeController().remove(attendee);
        }
    }

    public static void setAttendeeTalking(long attendeeId, boolean talking) {
        Session session = remoteSession(attendeeId);
        if (session != null) {
            session.getAttendee().setTalking(talking, SystemClock.elapsedRealtime());
            joined().getJniAttendeeController().activeSpeaker(session);
        }
    }

    public static void setAttendeeVideo(long attendeeId, boolean on) {
        setAttendeeMedia(attendeeId, Session.MEDIA_VIDEO, on);
    }

    public static void setAttendeeScreenSharing(long attendeeId, boolean on) {
        setAttendeeMedia(attendeeId, Session.MEDIA_SCREEN_SHARING_PRESENTER, on);
    }

    /**
     * The client's audio starts or stops going over a voice call bundled with the meeting.
     */
    public static void setVoiceCallBundled(boolean bundled) {
        JniMeetingClient client = joined();
        if (client != null) {
            client.getJniVoiceController().bundled = bundled;
            client.getJniVoiceController().update();
        }
    }

    /**
     * A chat message from another attendee to the client (recipientAttendeeId its id) or to
     * everyone (0).
     */
    public static void sendChatMessage(long senderAttendeeId, long recipientAttendeeId, String text) {
        if (remoteSession(senderAttendeeId) != null) {
            joined().getJniSessionController().reportChatMessage(senderAttendeeId, recipientAttendeeId, text);
        }
    }

    /**
     * The bridge ends the client's session, e.g. with SessionCloseReason.REASON_BRIDGE and
     * "Incorrect password".
     */
    public static void closeSession(int reason, String description) {
        if (JniMeetingClient.Instance.get(-1) != null) {
            JniMeetingClient.Instance.destroy(new JniMeetingClient.SessionCloseReason(reason, description));
        }
    }

    private static void setAttendeeMedia(long attendeeId, int mediaType, boolean on) {
        Session session = remoteSession(attendeeId);
        if (session != null && ((session.getMediaTypes() & mediaType) != 0) != on) {
            session.setMediaType(mediaType, on);
            joined().getJniAttendeeController().updated(session, JniAttendeeController.FLAG_MEDIA);
        }
    }

    private static Session remoteSession(long attendeeId) {
        JniMeetingClient client = joined();
        Attendee attendee = client != null ? client.getJniAttendeeController().getAttendees().findAttendeeById(attendeeId) : null;
        return attendee != null && !client.getJniSessionController().isClientAttendee(attendee)
                ? JniPrimarySession.get(attendee) : null;
    }

    /**
     * The bridge warns about the meeting's recording, or about the soft-phone call's.
     */
    public static void warnRecording(boolean softPhone, String text) {
        report(softPhone ? l -> l.onSessionSoftPhoneRecordingWarning(text) : l -> l.onSessionRecordingWarning(text));
    }

    /**
     * The meeting's recording, or the soft-phone call's, fails and stops.
     */
    public static void failRecording(boolean softPhone, String text) {
        JniMeetingClient client = report(softPhone
                ? l -> l.onSessionSoftPhoneRecordingFailure(text) : l -> l.onSessionRecordingFailure(text));
        if (client != null && softPhone) {
            client.getJniSessionController().setSoftPhoneRecording("", "", "");
        } else if (client != null) {
            client.getJniSessionController().setFeatureActive(JniSessionController.FEATURE_RECORDING, false);
        }
    }

    /**
     * The attendees called into the meeting stop ringing: unanswered, or with a busy signal.
     */
    public static void terminateRinging(boolean busySignal) {
        report(l -> l.onSessionRingingTerminated(busySignal));
    }

    public static void changePin(String pin) {
        JniMeetingClient client = report(l -> l.onSessionPinChanged(pin));
        if (client != null) {
            client.params.moderatorPin = pin;
        }
    }

    public static void changeListeningMode(int listeningMode) {
        report(l -> l.onSessionListeningModeChanged(listeningMode));
    }

    /**
     * Another attendee asks a question in the Q&A queue, or withdraws it.
     */
    public static void setAttendeeQuestion(long attendeeId, boolean asked) {
        Session session = remoteSession(attendeeId);
        if (session != null) {
            joined().getJniSessionController().setQuestionRequested(session, asked);
        }
    }

    /**
     * The length in seconds of the media file being broadcast, once the bridge has loaded it.
     */
    public static void setBroadcastDuration(int duration) {
        JniMeetingClient client = joined();
        if (client != null) {
            client.getJniSessionController().setBroadcastDuration(duration);
        }
    }

    // Tells the session listeners, once the meeting has joined; returns the meeting
    private static JniMeetingClient report(Consumer<JniSessionController.Listener> call) {
        JniMeetingClient client = joined();
        if (client != null) {
            JniMeetingClient.Instance.notify(JniMeetingClient.Instance.sessionListeners, call);
        }
        return client;
    }
}

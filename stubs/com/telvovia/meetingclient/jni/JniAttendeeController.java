// Stand-in for the native meeting engine's attendee controller (the engine itself is not here).
package com.telvovia.meetingclient.jni;

import com.telvovia.meetingclient.jni.model.Attendee;
import com.telvovia.meetingclient.jni.model.Attendees;
import com.telvovia.meetingclient.jni.model.Session;

public class JniAttendeeController {
    public static final int ACTION_ADDED = 0;
    public static final int ACTION_REMOVED = 1;
    public static final int ACTION_UPDATED = 2;
    public static final int ACTION_ACTIVE_SPEAKER = 4;
    public static final int ACTION_MOVED = 5;

    // Action flags: what the action concerns
    public static final int FLAG_AUDIO = 1;
    public static final int FLAG_CLIENT = 2;
    public static final int FLAG_ROLE = 4;
    public static final int FLAG_MEDIA = 8;
    public static final int FLAG_REACTION = 0x10;
    public static final int FLAG_IDENTIFIERS = 0x20;

    public interface Listener {
        void onAttendeeAction(Session session, int action, int actionFlags);
    }

    public static class ListenerImpl implements Listener {
        @Override
        public void onAttendeeAction(Session session, int action, int actionFlags) {
        }
    }

    private final JniMeetingClient client;
    private final Attendees attendees = new Attendees();

    JniAttendeeController(JniMeetingClient client) {
        this.client = client;
    }

    public Attendees getAttendees() {
        return attendees;
    }

    public boolean isUserModerator() {
        return client.getJniSessionController().isModerator();
    }

    /**
     * A moderator's change of another attendee: mute, role (roleType with extraRoleType), removal.
     */
    public void setAttendeeMute(long attendeeId, boolean mute) {
        Attendee attendee = attendees.findAttendeeById(attendeeId);
        if (attendee != null && isUserModerator()) {
            for (Session session : attendee.getSessions()) {
                if (session.isMute() != mute) {
                    session.setMute(mute);
                    updated(session, FLAG_AUDIO);
                }
            }
            client.updateMedia();
        }
    }

    public void setAttendeeRole(long attendeeId, int roleType, int extraRoleType) {
        Attendee attendee = attendees.findAttendeeById(attendeeId);
        if (attendee != null && isUserModerator()) {
            attendee.setRoleType(roleType);
            attendee.setExtraRoleType(extraRoleType);
            for (Session session : attendee.getSessions()) {
                updated(session, FLAG_ROLE);
            }
        }
    }

    public void removeAttendee(long attendeeId) {
        Attendee attendee = attendees.findAttendeeById(attendeeId);
        if (attendee != null && isUserModerator() && !client.getJniSessionController().isClientAttendee(attendee)) {
            remove(attendee);
        }
    }

    void add(Attendee attendee) {
        attendees.add(attendee);
        if (!client.getJniSessionController().isClientAttendee(attendee)) {
            client.getJniMeetingStatistics().setMeaningfulMeeting();
        }
        for (Session session : attendee.getSessions()) {
            report(session, ACTION_ADDED, FLAG_AUDIO | FLAG_ROLE | FLAG_MEDIA | FLAG_IDENTIFIERS);
        }
        client.updateMedia();
    }

    void remove(Attendee attendee) {
        if (attendees.remove(attendee)) {
            for (Session session : attendee.getSessions()) {
                report(session, ACTION_REMOVED, FLAG_AUDIO | FLAG_ROLE | FLAG_MEDIA | FLAG_IDENTIFIERS);
            }
            client.updateMedia();
        }
    }

    void updated(Session session, int flags) {
        report(session, ACTION_UPDATED, flags);
        if ((flags & FLAG_MEDIA) != 0) {
            client.updateMedia();
        }
    }

    void moved(Session session) {
        report(session, ACTION_MOVED, 0);
    }

    void activeSpeaker(Session session) {
        report(session, ACTION_ACTIVE_SPEAKER, FLAG_AUDIO);
        client.updateMedia();
    }

    private void report(Session session, int action, int flags) {
        int actionFlags = session.getId() == client.getJniSessionController().getClientSessionId() ? flags | FLAG_CLIENT : flags;
        JniMeetingClient.Instance.notify(JniMeetingClient.Instance.attendeeListeners,
                l -> l.onAttendeeAction(session, action, actionFlags));
    }
}

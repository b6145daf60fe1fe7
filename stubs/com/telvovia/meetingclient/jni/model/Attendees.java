// Stand-in for the native meeting engine's attendee list (the engine itself is not here).
package com.telvovia.meetingclient.jni.model;

import java.util.ArrayList;
import java.util.List;

public class Attendees {
    private final List<Attendee> attendees = new ArrayList<>();

    public int getCount() {
        return attendees.size();
    }

    public int getServiceAttendeesCount() {
        int count = 0;
        for (Attendee attendee : attendees) {
            if (attendee.hasServiceSession()) {
                count++;
            }
        }
        return count;
    }

    public Attendee get(int index) {
        return index >= 0 && index < attendees.size() ? attendees.get(index) : null;
    }

    public Attendee findAttendeeById(long id) {
        for (Attendee attendee : attendees) {
            if (attendee.getId() == id) {
                return attendee;
            }
        }
        return null;
    }

    public Session findSessionById(long sessionId) {
        for (Attendee attendee : attendees) {
            int index = attendee.findSessionIndexBySessionId(sessionId);
            if (index >= 0) {
                return attendee.getSessions().get(index);
            }
        }
        return null;
    }

    public void add(Attendee attendee) {
        attendees.add(attendee);
    }

    public boolean remove(Attendee attendee) {
        return attendees.remove(attendee);
    }
}

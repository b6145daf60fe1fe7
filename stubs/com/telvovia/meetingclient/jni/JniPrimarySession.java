// Stand-in for the native meeting engine's primary session look-up (the engine itself is not here).
package com.telvovia.meetingclient.jni;

import com.telvovia.meetingclient.jni.model.Attendee;
import com.telvovia.meetingclient.jni.model.Session;

public class JniPrimarySession {
    private JniPrimarySession() {
    }

    /**
     * The attendee's first session that is not a service one, else its first session.
     */
    public static Session get(Attendee attendee) {
        if (attendee == null || attendee.getSessions().isEmpty()) {
            return null;
        }
        for (Session session : attendee.getSessions()) {
            if (!session.isService()) {
                return session;
            }
        }
        return attendee.getSessions().get(0);
    }
}

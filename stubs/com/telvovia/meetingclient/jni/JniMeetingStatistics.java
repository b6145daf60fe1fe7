// Stand-in for the native meeting engine's meeting statistics (the engine itself is not here).
package com.telvovia.meetingclient.jni;

public class JniMeetingStatistics {
    private boolean meaningfulMeeting;

    /**
     * True once someone else has joined the client's session.
     */
    public boolean isMeaningfulMeeting() {
        return meaningfulMeeting;
    }

    void setMeaningfulMeeting() {
        meaningfulMeeting = true;
    }
}

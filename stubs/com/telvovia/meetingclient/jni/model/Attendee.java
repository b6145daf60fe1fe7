// Stand-in for the native meeting engine's attendee (the engine itself is not here).
package com.telvovia.meetingclient.jni.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Attendee {
    public static final int ROLE_MODERATOR = 1;
    public static final int ROLE_PARTICIPANT = 2;

    // Active speaker states at a given time: talking, talked within ACTIVE_SPEAKER_HOLD_TIME, silent
    public static final int ACTIVE_SPEAKER_TALKING = 0;
    public static final int ACTIVE_SPEAKER_RECENT = 1;
    public static final int ACTIVE_SPEAKER_SILENT = 2;
    private static final long ACTIVE_SPEAKER_HOLD_TIME = 5000;

    private final long id;
    private final String uiPrimaryIdentifier;
    private final String uiSecondaryIdentifier;
    private final long creationTime;
    private final List<Session> sessions = new ArrayList<>();
    int roleType;
    int extraRoleType;
    String subscriptionId = "";
    boolean talking;
    long activeSpeakerLastActiveTime;
    boolean qaRequest;
    boolean qaTalk;
    long qaRequestTime;

    public Attendee(long id, String primaryIdentifier, String secondaryIdentifier, int roleType, long creationTime) {
        this.id = id;
        this.uiPrimaryIdentifier = primaryIdentifier;
        this.uiSecondaryIdentifier = secondaryIdentifier;
        this.roleType = roleType;
        this.creationTime = creationTime;
    }

    public long getId() {
        return id;
    }

    public String getUiPrimaryIdentifier() {
        return uiPrimaryIdentifier;
    }

    public String getUiSecondaryIdentifier() {
        return uiSecondaryIdentifier;
    }

    public String getUiPrimaryIdentifierLowerCase() {
        return uiPrimaryIdentifier == null ? null : uiPrimaryIdentifier.toLowerCase(Locale.getDefault());
    }

    public String getUiSecondaryIdentifierLowerCase() {
        return uiSecondaryIdentifier == null ? null : uiSecondaryIdentifier.toLowerCase(Locale.getDefault());
    }

    public int getRoleType() {
        return roleType;
    }

    public void setRoleType(int roleType) {
        this.roleType = roleType;
    }

    public int getExtraRoleType() {
        return extraRoleType;
    }

    // 129 - co-host, 130 - panelist (beside roleType 1)
    public void setExtraRoleType(int extraRoleType) {
        this.extraRoleType = extraRoleType;
    }

    // The attendee's team subscription, empty for a guest
    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public List<Session> getSessions() {
        return sessions;
    }

    public int findSessionIndexBySessionId(long sessionId) {
        for (int i = 0; i < sessions.size(); i++) {
            if (sessions.get(i).getId() == sessionId) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasServiceSession() {
        for (Session session : sessions) {
            if (session.isService()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasMediaType(int mediaType) {
        for (Session session : sessions) {
            if ((session.mediaTypes & mediaType) != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasVoipAudioMediaType() {
        return hasMediaType(Session.MEDIA_VOIP_AUDIO);
    }

    public boolean hasPstnAudioMediaType() {
        return hasMediaType(Session.MEDIA_PSTN_AUDIO);
    }

    public boolean hasVideoPresenterMediaType() {
        return hasMediaType(Session.MEDIA_VIDEO_PRESENTER);
    }

    public boolean hasScreenSharingPresenterMediaType() {
        return hasMediaType(Session.MEDIA_SCREEN_SHARING_PRESENTER);
    }

    // Muted when every audio session is muted, or when there is no audio at all
    public boolean isMuteActual() {
        for (Session session : sessions) {
            if ((session.mediaTypes & (Session.MEDIA_VOIP_AUDIO | Session.MEDIA_PSTN_AUDIO)) != 0 && !session.mute) {
                return false;
            }
        }
        return true;
    }

    public void setTalking(boolean talking, long time) {
        if (this.talking || talking) {
            activeSpeakerLastActiveTime = time;
        }
        this.talking = talking;
    }

    // Times are SystemClock.elapsedRealtime() milliseconds
    public int getActiveSpeakerState(long time) {
        if (talking) {
            return ACTIVE_SPEAKER_TALKING;
        }
        if (activeSpeakerLastActiveTime > 0 && time - activeSpeakerLastActiveTime < ACTIVE_SPEAKER_HOLD_TIME) {
            return ACTIVE_SPEAKER_RECENT;
        }
        return ACTIVE_SPEAKER_SILENT;
    }

    public long getActiveSpeakerLastActiveTime() {
        return activeSpeakerLastActiveTime;
    }

    public boolean isQaRequest() {
        return qaRequest;
    }

    public boolean isQaTalk() {
        return qaTalk;
    }

    public long getQaRequestTime() {
        return qaRequestTime;
    }

    // A question asked in a Q&A session waits in the queue until it is withdrawn or given the floor
    public void setQaRequest(boolean qaRequest, long time) {
        this.qaRequest = qaRequest;
        this.qaRequestTime = qaRequest ? time : 0;
    }

    public void setQaTalk(boolean qaTalk) {
        this.qaTalk = qaTalk;
        if (qaTalk) {
            qaRequest = false;
        }
    }

    public boolean isInSubConference(int number) {
        for (Session session : sessions) {
            if (session.subConferenceNumber == number) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the sub-conference numbers of the sessions into numbers, returns how many were put and
     * sets the rest of the array to -1.
     */
    public int getSubConferenceNumbers(int[] numbers, boolean distinct) {
        int count = 0;
        for (Session session : sessions) {
            if (count >= numbers.length) {
                break;
            }
            boolean seen = false;
            if (distinct) {
                for (int i = 0; i < count; i++) {
                    seen = seen || numbers[i] == session.subConferenceNumber;
                }
            }
            if (!seen) {
                numbers[count++] = session.subConferenceNumber;
            }
        }
        for (int i = count; i < numbers.length; i++) {
            numbers[i] = -1;
        }
        return count;
    }

    public boolean isInLobby() {
        for (Session session : sessions) {
            if (!session.inLobby) {
                return false;
            }
        }
        return !sessions.isEmpty();
    }
}

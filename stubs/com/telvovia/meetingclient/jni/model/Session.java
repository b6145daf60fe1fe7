// Stand-in for the native meeting engine's session of an attendee (the engine itself is not here).
package com.telvovia.meetingclient.jni.model;

public class Session {
    public static final int MEDIA_VOIP_AUDIO = 1;
    public static final int MEDIA_PSTN_AUDIO = 2;
    public static final int MEDIA_VIDEO = 4;
    public static final int MEDIA_VIDEO_PRESENTER = 8;
    public static final int MEDIA_SCREEN_SHARING_PRESENTER = 16;

    public static class BaseAttributes {
        public int mReactionType;
    }

    private final long id;
    private final Attendee attendee;
    private final boolean service;
    private final BaseAttributes baseAttributes = new BaseAttributes();
    int mediaTypes;
    int subConferenceNumber;
    boolean mute;
    boolean inLobby;

    public Session(long id, Attendee attendee, boolean service) {
        this.id = id;
        this.attendee = attendee;
        this.service = service;
    }

    public long getId() {
        return id;
    }

    public Attendee getAttendee() {
        return attendee;
    }

    public boolean isService() {
        return service;
    }

    public BaseAttributes getBaseAttributes() {
        return baseAttributes;
    }

    public int getMediaTypes() {
        return mediaTypes;
    }

    public void setMediaType(int mediaType, boolean on) {
        mediaTypes = on ? (mediaTypes | mediaType) : (mediaTypes & ~mediaType);
    }

    public int getSubConferenceNumber() {
        return subConferenceNumber;
    }

    public void setSubConferenceNumber(int subConferenceNumber) {
        this.subConferenceNumber = subConferenceNumber;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean isInLobby() {
        return inLobby;
    }

    public void setInLobby(boolean inLobby) {
        this.inLobby = inLobby;
    }
}

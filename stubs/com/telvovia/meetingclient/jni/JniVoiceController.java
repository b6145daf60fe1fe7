// Stand-in for the native meeting engine's voice controller (the engine itself is not here).
package com.telvovia.meetingclient.jni;

import com.telvovia.meetingclient.jni.model.Session;

public class JniVoiceController {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;
    // The client's audio goes over a voice call bundled with the meeting
    public static final int STATE_BUNDLED = 4;

    public static final int FLAG_MUTE = 1;

    public interface Listener {
        void onStateChanged(int state, int flags);
    }

    public static class ListenerImpl implements Listener {
        @Override
        public void onStateChanged(int state, int flags) {
        }
    }

    private final JniMeetingClient client;
    private int state = STATE_INACTIVE;
    private int stateFlags;
    private final StringBuilder dtmf = new StringBuilder();
    boolean bundled;

    JniVoiceController(JniMeetingClient client) {
        this.client = client;
    }

    public int getState() {
        return state;
    }

    public int getStateFlags() {
        return stateFlags;
    }

    public boolean isMute() {
        Session session = client.getJniSessionController().getClientSession();
        return session == null || session.isMute();
    }

    public void setMute(boolean mute) {
        Session session = client.getJniSessionController().getClientSession();
        if (session != null && session.isMute() != mute) {
            session.setMute(mute);
            client.getJniAttendeeController().updated(session, JniAttendeeController.FLAG_AUDIO);
            update();
        }
    }

    /**
     * Sends DTMF digits to the bridge over the client's voice; the bridge keeps what it heard.
     */
    public void sendDtmf(String digits) {
        if (state == STATE_ACTIVE) {
            dtmf.append(digits);
        }
    }

    public String getSentDtmf() {
        return dtmf.toString();
    }

    void update() {
        Session session = client.getJniSessionController().getClientSession();
        boolean active = session != null
                && JniSessionController.isSessionConnected(client.getJniSessionController().getState())
                && (session.getMediaTypes() & Session.MEDIA_VOIP_AUDIO) != 0;
        int state = bundled && JniSessionController.isSessionConnected(client.getJniSessionController().getState())
                ? STATE_BUNDLED : active ? STATE_ACTIVE : STATE_INACTIVE;
        int flags = isMute() ? FLAG_MUTE : 0;
        if (this.state != state || this.stateFlags != flags) {
            this.state = state;
            this.stateFlags = flags;
            JniMeetingClient.Instance.notify(JniMeetingClient.Instance.voiceListeners, l -> l.onStateChanged(state, flags));
        }
    }
}

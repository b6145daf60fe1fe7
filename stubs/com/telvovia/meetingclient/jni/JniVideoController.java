// Stand-in for the native meeting engine's video controller (the engine itself is not here).
package com.telvovia.meetingclient.jni;

import com.telvovia.meetingclient.jni.model.Attendee;
import com.telvovia.meetingclient.jni.model.Attendees;
import com.telvovia.meetingclient.jni.model.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps which remote sessions the video streams show, not their pictures.
 */
public class JniVideoController {
    // Stream ids are single bits, so the streams in use make one mask
    public static final int STREAM_PRIMARY = 1;
    public static final int[] STREAMS = {1, 2, 4, 8, 16, 32};

    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_NOT_ALLOWED_BY_SUBSCRIPTION = 2;
    public static final int STATE_NOT_ALLOWED_BY_BRIDGE = 3;
    public static final int STATE_NOT_ENABLED = 4;

    // The client presents its video, and its camera is in use for it
    public static final int FLAG_PRESENTER = 0x20000000;
    public static final int FLAG_CAMERA_SHARING = 0x40000000;

    public static final int VIEW_LAYOUT_ACTIVE_SPEAKER = 0;
    public static final int VIEW_LAYOUT_GALLERY = 1;

    public static final int CAMERA_FACING_FRONT = 0;
    public static final int CAMERA_FACING_BACK = 1;

    public interface Listener {
        void onStateChanged(int state, int flags);

        void onStreamsUpdated(int accessibleStreams, int availableStreams);

        void onStreamSessionsUpdated();

        void onLockedSessionsUpdated();

        void onViewLayoutChanged(boolean enabled);
    }

    public static class ListenerImpl implements Listener {
        @Override
        public void onStateChanged(int state, int flags) {
        }

        @Override
        public void onStreamsUpdated(int accessibleStreams, int availableStreams) {
        }

        @Override
        public void onStreamSessionsUpdated() {
        }

        @Override
        public void onLockedSessionsUpdated() {
        }

        @Override
        public void onViewLayoutChanged(boolean enabled) {
        }
    }

    private final JniMeetingClient client;
    private int state = STATE_INACTIVE;
    private int stateFlags;
    private boolean sharing;
    private int cameraFacing = CAMERA_FACING_FRONT;
    private int viewLayout = VIEW_LAYOUT_ACTIVE_SPEAKER;
    private int galleryPageSize = STREAMS.length;
    private int slotOffset;
    private Session lockedSession;
    private final Session[] streamSessions = new Session[STREAMS.length];
    private int streams;
    private int availableStreams;

    JniVideoController(JniMeetingClient client) {
        this.client = client;
    }

    public int getState() {
        return state;
    }

    public int getStateFlags() {
        return stateFlags;
    }

    public boolean isEnabled() {
        return (client.params.settings.enabledMedia & 2) != 0;
    }

    public boolean isActiveSpeakerAvailable() {
        return state == STATE_ACTIVE;
    }

    public boolean getStreamLockingEnabled() {
        return state == STATE_ACTIVE;
    }

    public boolean isFeedEnabled() {
        return viewLayout == VIEW_LAYOUT_GALLERY;
    }

    public int getViewLayout() {
        return viewLayout;
    }

    public void setViewLayout(int viewLayout) {
        if (this.viewLayout != viewLayout) {
            this.viewLayout = viewLayout;
            boolean feedEnabled = isFeedEnabled();
            JniMeetingClient.Instance.notify(JniMeetingClient.Instance.videoListeners, l -> l.onViewLayoutChanged(feedEnabled));
            updateStreams();
        }
    }

    public void setGalleryPageSize(int pageSize) {
        galleryPageSize = Math.max(1, Math.min(pageSize, STREAMS.length));
        updateStreams();
    }

    /**
     * Moves the gallery by delta slots; 0 goes back to the first slot.
     */
    public void rewindSlots(int delta) {
        slotOffset = delta == 0 ? 0 : Math.max(0, slotOffset + delta);
        updateStreams();
    }

    public int getStreams() {
        return streams;
    }

    private Session streamSession(int stream) {
        int index = Integer.numberOfTrailingZeros(stream);
        return stream != 0 && index < streamSessions.length && Integer.bitCount(stream) == 1 ? streamSessions[index] : null;
    }

    public Session getStreamSession(int stream) {
        return streamSession(stream);
    }

    public Attendee getStreamAttendee(int stream) {
        Session session = streamSession(stream);
        return session != null ? session.getAttendee() : null;
    }

    public long getStreamSessionId(int stream) {
        Session session = streamSession(stream);
        return session != null ? session.getId() : 0;
    }

    public boolean isStreamAvailable(int stream) {
        return (availableStreams & stream) != 0;
    }

    public boolean isStreamIdentified(int stream) {
        return getStreamAttendee(stream) != null;
    }

    public boolean isStreamLocked(int stream) {
        return stream == STREAM_PRIMARY && lockedSession != null;
    }

    /**
     * Keeps the session on the primary stream; a null session releases it.
     */
    public void setStreamLock(int stream, Session session, int flags, int timeout) {
        if (stream != STREAM_PRIMARY || lockedSession == session) {
            return;
        }
        lockedSession = session;
        JniMeetingClient.Instance.notify(JniMeetingClient.Instance.videoListeners, Listener::onLockedSessionsUpdated);
        updateStreams();
    }

    public int getCameraFacing() {
        return cameraFacing;
    }

    public void setCameraFacing(int cameraFacing) {
        if (this.cameraFacing != cameraFacing) {
            this.cameraFacing = cameraFacing;
            int state = this.state;
            int flags = stateFlags;
            JniMeetingClient.Instance.notify(JniMeetingClient.Instance.videoListeners, l -> l.onStateChanged(state, flags));
        }
    }

    public void startVideoSharing() {
        if (state == STATE_ACTIVE && !sharing) {
            setSharing(true);
        }
    }

    public void stopVideoSharing() {
        if (sharing) {
            setSharing(false);
        }
    }

    private void setSharing(boolean sharing) {
        this.sharing = sharing;
        Session session = client.getJniSessionController().getClientSession();
        if (session != null) {
            session.setMediaType(Session.MEDIA_VIDEO, sharing);
            client.getJniAttendeeController().updated(session, JniAttendeeController.FLAG_MEDIA);
        }
        update();
    }

    void update() {
        JniSessionController sessionController = client.getJniSessionController();
        int state;
        if (!JniSessionController.isSessionConnected(sessionController.getState())) {
            state = STATE_INACTIVE;
        } else if (!isEnabled()) {
            state = STATE_NOT_ENABLED;
        } else if ((client.params.settings.enabledProducts & 2) == 0) {
            state = STATE_NOT_ALLOWED_BY_SUBSCRIPTION;
        } else {
            state = STATE_ACTIVE;
        }
        if (state != STATE_ACTIVE) {
            sharing = false;
        }
        int flags = sharing ? FLAG_PRESENTER | FLAG_CAMERA_SHARING : 0;
        if (this.state != state || this.stateFlags != flags) {
            this.state = state;
            this.stateFlags = flags;
            JniMeetingClient.Instance.notify(JniMeetingClient.Instance.videoListeners, l -> l.onStateChanged(state, flags));
        }
        updateStreams();
    }

    /**
     * Streams show the remote sessions: the locked one or the latest speaker first in the active
     * speaker layout, a page of them from the current slot in the gallery.
     */
    private void updateStreams() {
        List<Session> candidates = new ArrayList<>();
        Attendees attendees = client.getJniAttendeeController().getAttendees();
        long clientSessionId = client.getJniSessionController().getClientSessionId();
        if (state == STATE_ACTIVE) {
            for (int i = 0; i < attendees.getCount(); i++) {
                for (Session session : attendees.get(i).getSessions()) {
                    if (session.getId() != clientSessionId
                            && session.getSubConferenceNumber() == client.getJniSessionController().getClientSessionSubConferenceNumber()) {
                        candidates.add(session);
                    }
                }
            }
        }
        if (lockedSession != null && !candidates.contains(lockedSession)) {
            lockedSession = null;
            JniMeetingClient.Instance.notify(JniMeetingClient.Instance.videoListeners, Listener::onLockedSessionsUpdated);
        }
        Session[] assigned = new Session[STREAMS.length];
        int count;
        if (viewLayout == VIEW_LAYOUT_GALLERY) {
            List<Session> page = candidates.subList(Math.min(slotOffset, candidates.size()), candidates.size());
            count = Math.min(galleryPageSize, page.size());
            for (int i = 0; i < count; i++) {
                assigned[i] = page.get(i);
            }
        } else {
            Session primary = lockedSession;
            long lastActive = -1;
            for (Session session : candidates) {
                long time = session.getAttendee().getActiveSpeakerLastActiveTime();
                if (primary == null || (lockedSession == null && time > lastActive)) {
                    primary = session;
                    lastActive = time;
                }
            }
            candidates.remove(primary);
            count = primary != null ? Math.min(STREAMS.length, candidates.size() + 1) : 0;
            for (int i = 0; i < count; i++) {
                assigned[i] = i == 0 ? primary : candidates.get(i - 1);
            }
        }
        int mask = 0;
        int videoMask = 0;
        for (int i = 0; i < count; i++) {
            mask |= STREAMS[i];
            if ((assigned[i].getMediaTypes() & Session.MEDIA_VIDEO) != 0) {
                videoMask |= STREAMS[i];
            }
        }
        int streams = mask;
        int available = videoMask;
        if (!Arrays.equals(assigned, streamSessions)) {
            System.arraycopy(assigned, 0, streamSessions, 0, assigned.length);
            JniMeetingClient.Instance.notify(JniMeetingClient.Instance.videoListeners, Listener::onStreamSessionsUpdated);
        }
        if (this.streams != streams || this.availableStreams != available) {
            this.streams = streams;
            this.availableStreams = available;
            JniMeetingClient.Instance.notify(JniMeetingClient.Instance.videoListeners, l -> l.onStreamsUpdated(streams, available));
        }
    }
}

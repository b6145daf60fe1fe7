// Stand-in for the native meeting engine's screen sharing controller (the engine itself is not here).
package com.telvovia.meetingclient.jni;

import com.telvovia.meetingclient.jni.model.Attendees;
import com.telvovia.meetingclient.jni.model.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps who shares and how, not the pictures.
 */
public class JniScreenSharingController {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_INBOUND = 1;
    public static final int STATE_NOT_ALLOWED_BY_SUBSCRIPTION = 2;
    public static final int STATE_NOT_ALLOWED_BY_BRIDGE = 3;
    public static final int STATE_OUTBOUND = 4;
    public static final int STATE_NOT_ENABLED = 5;

    public static final int FLAG_PAUSED = 0x80000000;

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_WHITEBOARD = 1;

    public interface Listener {
        void onStateChanged(int state, int flags);

        void onWhiteboardConfigurationChanged();

        void onPromotionStateChanged(JniScreenSharingPromotionState state);
    }

    public static class ListenerImpl implements Listener {
        @Override
        public void onStateChanged(int state, int flags) {
        }

        @Override
        public void onWhiteboardConfigurationChanged() {
        }

        @Override
        public void onPromotionStateChanged(JniScreenSharingPromotionState state) {
        }
    }

    /**
     * Gives the pictures of the shared screen while the client shares it.
     */
    public abstract static class SnapshotProvider {
        private boolean capturing;

        public void startSnapshotCapturing() {
            capturing = true;
        }

        public void stopSnapshotCapturing() {
            capturing = false;
        }

        public boolean isSnapshotCapturing() {
            return capturing;
        }
    }

    // Snapshots of the device screen, taken through the app's screen capture
    public static class ScreenCapturerSnapshotProvider extends SnapshotProvider {
    }

    // Blank snapshots, as for a whiteboard
    public static class DummySnapshotProvider extends SnapshotProvider {
    }

    public static final int ANNOTATION_MODE_POINTER = 0;
    public static final int ANNOTATION_MODE_PEN = 1;

    /**
     * A mark the client puts over the screen it shares, in screen pixels (x, y pairs): a pen line,
     * or the pointer while the finger is down.
     */
    public static final class Annotation {
        public final int mode;
        public final int color;
        private final List<Integer> points = new ArrayList<>();

        Annotation(int mode, int color) {
            this.mode = mode;
            this.color = color;
        }

        public int[] getPoints() {
            return points.stream().mapToInt(Integer::intValue).toArray();
        }
    }

    private final List<Annotation> annotations = new ArrayList<>();
    private Annotation annotation;

    private final JniMeetingClient client;
    private int state = STATE_INACTIVE;
    private int stateFlags;
    private boolean sharing;
    private boolean paused;
    private int mode = MODE_DEFAULT;
    private SnapshotProvider snapshotProvider;
    private boolean whiteboardCollaborationEnabled;
    private int whiteboardPainterMode;
    private int whiteboardPenColor = 0xFF000000;
    private final JniScreenSharingPromotionState promotionState = new JniScreenSharingPromotionState(JniScreenSharingPromotionState.NONE);

    JniScreenSharingController(JniMeetingClient client) {
        this.client = client;
    }

    public int getState() {
        return state;
    }

    public int getStateFlags() {
        return stateFlags;
    }

    public int getMode() {
        return mode;
    }

    public JniScreenSharingPromotionState getPromotionState() {
        return promotionState;
    }

    public void setSnapshotProvider(SnapshotProvider snapshotProvider) {
        this.snapshotProvider = snapshotProvider;
    }

    /**
     * Starts sharing, taking over from a remote presenter if there is one.
     */
    public void start(int mode) {
        if (state != STATE_INACTIVE && state != STATE_INBOUND) {
            return;
        }
        this.mode = mode;
        setSharing(true);
        if (snapshotProvider != null) {
            snapshotProvider.startSnapshotCapturing();
        }
    }

    public void stop() {
        if (sharing) {
            if (snapshotProvider != null) {
                snapshotProvider.stopSnapshotCapturing();
            }
            setSharing(false);
        }
    }

    public void pause() {
        if (sharing && !paused) {
            paused = true;
            update();
        }
    }

    public void resume() {
        if (sharing && paused) {
            paused = false;
            update();
        }
    }

    public boolean isWhiteboardCollaborationEnabled() {
        return whiteboardCollaborationEnabled;
    }

    public void setWhiteboardCollaborationEnabled(boolean enabled) {
        if (whiteboardCollaborationEnabled != enabled) {
            whiteboardCollaborationEnabled = enabled;
            whiteboardChanged();
        }
    }

    public int getWhiteboardPainterMode() {
        return whiteboardPainterMode;
    }

    public void setWhiteboardPainterMode(int painterMode) {
        if (whiteboardPainterMode != painterMode) {
            whiteboardPainterMode = painterMode;
            whiteboardChanged();
        }
    }

    public int getWhiteboardPenColor() {
        return whiteboardPenColor;
    }

    public void setWhiteboardPenColor(int penColor) {
        if (whiteboardPenColor != penColor) {
            whiteboardPenColor = penColor;
            whiteboardChanged();
        }
    }

    /**
     * Starts a mark while the client shares its screen; the pen's lines stay until sharing stops.
     */
    public void annotationPointerDown(int mode, int color, int x, int y) {
        if (state != STATE_OUTBOUND) {
            return;
        }
        annotation = new Annotation(mode, color);
        annotations.add(annotation);
        annotationPointerMove(x, y);
    }

    public void annotationPointerMove(int x, int y) {
        if (annotation != null) {
            if (annotation.mode == ANNOTATION_MODE_POINTER) {
                annotation.points.clear();
            }
            annotation.points.add(x);
            annotation.points.add(y);
        }
    }

    public void annotationPointerUp() {
        if (annotation != null && annotation.mode == ANNOTATION_MODE_POINTER) {
            annotations.remove(annotation);
        }
        annotation = null;
    }

    public List<Annotation> getAnnotations() {
        return Collections.unmodifiableList(new ArrayList<>(annotations));
    }

    private void whiteboardChanged() {
        JniMeetingClient.Instance.notify(JniMeetingClient.Instance.screenSharingListeners, Listener::onWhiteboardConfigurationChanged);
    }

    private void setSharing(boolean sharing) {
        this.sharing = sharing;
        paused = false;
        annotations.clear();
        annotation = null;
        Session session = client.getJniSessionController().getClientSession();
        if (session != null) {
            session.setMediaType(Session.MEDIA_SCREEN_SHARING_PRESENTER, sharing);
            client.getJniAttendeeController().updated(session, JniAttendeeController.FLAG_MEDIA);
        }
        update();
    }

    private boolean isRemotePresenting() {
        Attendees attendees = client.getJniAttendeeController().getAttendees();
        long clientSessionId = client.getJniSessionController().getClientSessionId();
        for (int i = 0; i < attendees.getCount(); i++) {
            for (Session session : attendees.get(i).getSessions()) {
                if (session.getId() != clientSessionId
                        && (session.getMediaTypes() & Session.MEDIA_SCREEN_SHARING_PRESENTER) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    void update() {
        int settingsMedia = client.params.settings.enabledMedia;
        int state;
        if (!JniSessionController.isSessionConnected(client.getJniSessionController().getState())) {
            state = STATE_INACTIVE;
        } else if (sharing) {
            state = STATE_OUTBOUND;
        } else if ((settingsMedia & 1) == 0) {
            state = STATE_NOT_ENABLED;
        } else if ((client.params.settings.enabledProducts & 1) == 0) {
            state = STATE_NOT_ALLOWED_BY_SUBSCRIPTION;
        } else if (isRemotePresenting()) {
            state = STATE_INBOUND;
        } else {
            state = STATE_INACTIVE;
        }
        int flags = state == STATE_OUTBOUND && paused ? FLAG_PAUSED : 0;
        if (this.state != state || this.stateFlags != flags) {
            this.state = state;
            this.stateFlags = flags;
            JniMeetingClient.Instance.notify(JniMeetingClient.Instance.screenSharingListeners, l -> l.onStateChanged(state, flags));
        }
    }
}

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
    // A remote attendee controls the screen the client shares
    public static final int FLAG_REMOTE_CONTROLLED = 0x1;
    // The client controls the screen a remote attendee shares
    public static final int FLAG_REMOTE_CONTROLLING = 0x2;

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_WHITEBOARD = 1;

    public static final int WHITEBOARD_PAINTER_MODE_ARROW = 2;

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
     * or the pointer while the finger is down. On the whiteboard: a line of the painter mode and
     * pen colour it was drawn with.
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
    // The whiteboard's lines and those undone, the latest last
    private final List<Annotation> whiteboardLines = new ArrayList<>();
    private final List<Annotation> whiteboardUndone = new ArrayList<>();
    private Annotation whiteboardLine;
    private int whiteboardWidth;
    private int whiteboardHeight;
    private int snapshotCount;
    private int control;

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
    private JniScreenSharingPromotionState promotionState = new JniScreenSharingPromotionState(JniScreenSharingPromotionState.NONE);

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

    void setPromotionState(int state) {
        if (promotionState.getState() != state) {
            JniScreenSharingPromotionState promotion = new JniScreenSharingPromotionState(state);
            promotionState = promotion;
            JniMeetingClient.Instance.notify(JniMeetingClient.Instance.screenSharingListeners, l -> l.onPromotionStateChanged(promotion));
        }
    }

    /**
     * Accepting a presenter promotion starts sharing in the given mode; accepting a remote
     * attendee's request while sharing hands it the control; every other promotion state is only
     * dismissed.
     */
    public void acceptPromotion(int mode) {
        int state = promotionState.getState();
        setPromotionState(JniScreenSharingPromotionState.NONE);
        if (state == JniScreenSharingPromotionState.CONFIRMATION || state == JniScreenSharingPromotionState.ACCEPTANCE) {
            start(mode);
        } else if (state == JniScreenSharingPromotionState.REMOTE_CONTROL_CONFIRMATION && this.state == STATE_OUTBOUND) {
            setControl(FLAG_REMOTE_CONTROLLED);
        }
    }

    public void declinePromotion() {
        setPromotionState(JniScreenSharingPromotionState.NONE);
    }

    /**
     * The client takes the control of the shared screen it is offered.
     */
    public void startRemoteControl() {
        if (promotionState.getState() == JniScreenSharingPromotionState.CONTROL_CONFIRMATION) {
            setPromotionState(JniScreenSharingPromotionState.NONE);
            setControl(FLAG_REMOTE_CONTROLLING);
        }
    }

    public void stopRemoteControl() {
        if (control == FLAG_REMOTE_CONTROLLING) {
            setControl(0);
        }
    }

    public void takeBackControl() {
        if (control == FLAG_REMOTE_CONTROLLED) {
            setControl(0);
        }
    }

    private void setControl(int control) {
        this.control = control;
        update();
    }

    /**
     * Keeps no pictures: counts the snapshots taken.
     */
    public void takeSnapshot() {
        snapshotCount++;
    }

    public int getSnapshotCount() {
        return snapshotCount;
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

    public void whiteboardPointerDown(int x, int y) {
        whiteboardLine = new Annotation(whiteboardPainterMode, whiteboardPenColor);
        whiteboardPointerMove(x, y);
    }

    public void whiteboardPointerMove(int x, int y) {
        if (whiteboardLine != null) {
            whiteboardLine.points.add(x);
            whiteboardLine.points.add(y);
        }
    }

    /**
     * Ends the line; what was undone before can no longer be redone.
     */
    public void whiteboardPointerUp(int x, int y) {
        if (whiteboardLine != null) {
            whiteboardPointerMove(x, y);
            whiteboardLines.add(whiteboardLine);
            whiteboardLine = null;
            whiteboardUndone.clear();
            whiteboardChanged();
        }
    }

    public void whiteboardUndo() {
        moveLastLine(whiteboardLines, whiteboardUndone);
    }

    public void whiteboardRedo() {
        moveLastLine(whiteboardUndone, whiteboardLines);
    }

    private void moveLastLine(List<Annotation> from, List<Annotation> to) {
        if (!from.isEmpty()) {
            to.add(from.remove(from.size() - 1));
            whiteboardChanged();
        }
    }

    // Only the client draws on this whiteboard: its drawing is the whole drawing
    public void whiteboardClear(boolean clientDrawingOnly) {
        whiteboardLines.clear();
        whiteboardUndone.clear();
        whiteboardChanged();
    }

    public void whiteboardRemoveArrows(boolean clientArrowsOnly) {
        if (whiteboardLines.removeIf(line -> line.mode == WHITEBOARD_PAINTER_MODE_ARROW)) {
            whiteboardChanged();
        }
    }

    public List<Annotation> getWhiteboardLines() {
        return Collections.unmodifiableList(new ArrayList<>(whiteboardLines));
    }

    public boolean canWhiteboardRedo() {
        return !whiteboardUndone.isEmpty();
    }

    public void setWhiteboardSize(int width, int height) {
        if (whiteboardWidth != width || whiteboardHeight != height) {
            whiteboardWidth = width;
            whiteboardHeight = height;
            whiteboardChanged();
        }
    }

    public int getWhiteboardWidth() {
        return whiteboardWidth;
    }

    public int getWhiteboardHeight() {
        return whiteboardHeight;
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
        if (this.state != state) {
            // Remote control ends with the sharing it was given in
            control = 0;
        }
        int flags = (state == STATE_OUTBOUND && paused ? FLAG_PAUSED : 0) | control;
        if (this.state != state || this.stateFlags != flags) {
            this.state = state;
            this.stateFlags = flags;
            JniMeetingClient.Instance.notify(JniMeetingClient.Instance.screenSharingListeners, l -> l.onStateChanged(state, flags));
        }
    }
}

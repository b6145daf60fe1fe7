// Stand-in for the native meeting engine's client (the engine itself is not here).
package com.telvovia.meetingclient.jni;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.telvovia.meetingclient.jni.model.Attendee;
import com.telvovia.meetingclient.jni.model.MeetingAttributes;
import com.telvovia.meetingclient.jni.model.MeetingSettings;
import com.telvovia.meetingclient.jni.model.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Keeps the meeting's state and reports every change on the main looper, as the engine does after
 * the meeting bridge answers.
 */
public class JniMeetingClient {
    // Client states are single bits, so Instance.get can take a mask of them
    public static final int STATE_CREATED = 1;
    public static final int STATE_STARTING = 2;
    public static final int STATE_LOBBY = 4;
    public static final int STATE_ACTIVE = 8;
    public static final int STATE_ON_HOLD = 16;
    public static final int STATE_TERMINATED = 32;

    public static class SessionCloseReason {
        public static final int REASON_CLIENT = 0;
        public static final int REASON_INTERNAL_ERROR = 1;
        public static final int REASON_SESSION_TERMINATED = 2;
        public static final int REASON_BACKGROUND_TIMEOUT = 3;
        public static final int REASON_BRIDGE = 0x40000000;

        private final int reason;
        private final String reasonDescription;

        public SessionCloseReason(int reason) {
            this(reason, null);
        }

        public SessionCloseReason(int reason, String reasonDescription) {
            this.reason = reason;
            this.reasonDescription = reasonDescription;
        }

        public int getReason() {
            return reason;
        }

        public String getReasonDescription() {
            return reasonDescription;
        }
    }

    public interface InstanceListener {
        void onJniMeetingClientCreated(JniMeetingClient jniClient);

        void onJniMeetingClientTerminated(JniMeetingClient jniClient);

        void onJniMeetingClientDestroyed();

        void onStateChanged(JniMeetingClient jniClient, int state, int flags);

        void onTelephonyAudioMediaRequested(JniMeetingClient jniClient);
    }

    public static class InstanceListenerImpl implements InstanceListener {
        @Override
        public void onJniMeetingClientCreated(JniMeetingClient jniClient) {
        }

        @Override
        public void onJniMeetingClientTerminated(JniMeetingClient jniClient) {
        }

        @Override
        public void onJniMeetingClientDestroyed() {
        }

        @Override
        public void onStateChanged(JniMeetingClient jniClient, int state, int flags) {
        }

        @Override
        public void onTelephonyAudioMediaRequested(JniMeetingClient jniClient) {
        }
    }

    /**
     * The one meeting of the process and the listeners, which stay registered from one meeting to
     * the next.
     */
    public static final class Instance {
        private static JniMeetingClient client;

        static final List<InstanceListener> listeners = new CopyOnWriteArrayList<>();
        static final List<JniSessionController.Listener> sessionListeners = new CopyOnWriteArrayList<>();
        static final List<JniAttendeeController.Listener> attendeeListeners = new CopyOnWriteArrayList<>();
        static final List<JniVoiceController.Listener> voiceListeners = new CopyOnWriteArrayList<>();
        static final List<JniVideoController.Listener> videoListeners = new CopyOnWriteArrayList<>();
        static final List<JniScreenSharingController.Listener> screenSharingListeners = new CopyOnWriteArrayList<>();
        static final List<JniMeetingAttributes.Listener> attributesListeners = new CopyOnWriteArrayList<>();

        private Instance() {
        }

        /**
         * Returns the meeting when its state is one of the bits in stateMask (-1 for any state).
         */
        public static JniMeetingClient get(int stateMask) {
            JniMeetingClient c = client;
            return c != null && (c.state & stateMask) != 0 ? c : null;
        }

        /**
         * A meeting still running is left first: there is one meeting at a time.
         */
        public static void createAndStartMeeting(JniMeetingParams params) {
            if (client != null) {
                destroy(new SessionCloseReason(SessionCloseReason.REASON_CLIENT));
            }
            JniMeetingClient c = new JniMeetingClient(params);
            client = c;
            JniVideoEffects.getInstance().setVirtualBackground(params.virtualBackgroundType, params.virtualBackgroundFile);
            notify(listeners, l -> l.onJniMeetingClientCreated(c));
            c.start();
        }

        public static void leaveMeetingAndDestroy(SessionCloseReason reason) {
            destroy(reason);
        }

        public static void endMeetingAndDestroy() {
            destroy(new SessionCloseReason(SessionCloseReason.REASON_CLIENT));
        }

        public static void stopMeetingAndDestroy() {
            destroy(new SessionCloseReason(SessionCloseReason.REASON_CLIENT));
        }

        static void destroy(SessionCloseReason reason) {
            JniMeetingClient c = client;
            if (c == null) {
                return;
            }
            client = null;
            c.sessionCloseReason = reason;
            c.state = STATE_TERMINATED;
            c.jniSessionController.close();
            notify(listeners, l -> l.onJniMeetingClientTerminated(c));
            notify(listeners, InstanceListener::onJniMeetingClientDestroyed);
        }

        public static void addListener(InstanceListener listener) {
            listeners.add(listener);
        }

        public static void removeListener(InstanceListener listener) {
            listeners.remove(listener);
        }

        public static void addSessionControllerListener(JniSessionController.Listener listener) {
            sessionListeners.add(listener);
        }

        public static void removeSessionControllerListener(JniSessionController.Listener listener) {
            sessionListeners.remove(listener);
        }

        public static void addAttendeeControllerListener(JniAttendeeController.Listener listener) {
            attendeeListeners.add(listener);
        }

        public static void removeAttendeeControllerListener(JniAttendeeController.Listener listener) {
            attendeeListeners.remove(listener);
        }

        public static void addVoiceControllerListener(JniVoiceController.Listener listener) {
            voiceListeners.add(listener);
        }

        public static void removeVoiceControllerListener(JniVoiceController.Listener listener) {
            voiceListeners.remove(listener);
        }

        public static void addVideoControllerListener(JniVideoController.Listener listener) {
            videoListeners.add(listener);
        }

        public static void removeVideoControllerListener(JniVideoController.Listener listener) {
            videoListeners.remove(listener);
        }

        public static void addScreenSharingControllerListener(JniScreenSharingController.Listener listener) {
            screenSharingListeners.add(listener);
        }

        public static void removeScreenSharingControllerListener(JniScreenSharingController.Listener listener) {
            screenSharingListeners.remove(listener);
        }

        public static void addMeetingAttributesListener(JniMeetingAttributes.Listener listener) {
            attributesListeners.add(listener);
        }

        public static void removeMeetingAttributesListener(JniMeetingAttributes.Listener listener) {
            attributesListeners.remove(listener);
        }

        private static Handler handler;

        static void post(Runnable runnable) {
            postDelayed(runnable, 0);
        }

        static void postDelayed(Runnable runnable, long delayMillis) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.postDelayed(runnable, delayMillis);
        }

        static void cancel(Runnable runnable) {
            if (handler != null) {
                handler.removeCallbacks(runnable);
            }
        }

        /**
         * Tells the listeners registered when the call runs, on the main looper, in call order.
         */
        static <T> void notify(List<T> listeners, Consumer<T> call) {
            post(() -> {
                for (T listener : new ArrayList<>(listeners)) {
                    call.accept(listener);
                }
            });
        }
    }

    private static final AtomicLong nextId = new AtomicLong(1000);

    static long nextId() {
        return nextId.incrementAndGet();
    }

    final JniMeetingParams params;
    private int state = STATE_CREATED;
    private SessionCloseReason sessionCloseReason;
    private final JniSessionController jniSessionController = new JniSessionController(this);
    private final JniAttendeeController jniAttendeeController = new JniAttendeeController(this);
    private final JniVoiceController jniVoiceController = new JniVoiceController(this);
    private final JniVideoController jniVideoController = new JniVideoController(this);
    private final JniScreenSharingController jniScreenSharingController = new JniScreenSharingController(this);
    private final JniMeetingAttributes jniMeetingAttributes;
    private final JniMeetingStatistics jniMeetingStatistics = new JniMeetingStatistics();

    private JniMeetingClient(JniMeetingParams params) {
        this.params = params;
        this.jniMeetingAttributes = new JniMeetingAttributes(params.attributes);
    }

    public int getState() {
        return state;
    }

    public JniMeetingParams getParams() {
        return params;
    }

    /**
     * Takes new client settings while the meeting runs; media follows them.
     */
    public void applySettings(MeetingSettings settings) {
        params.settings = settings;
        updateMedia();
    }

    public SessionCloseReason getSessionCloseReason() {
        return sessionCloseReason;
    }

    public JniSessionController getJniSessionController() {
        return jniSessionController;
    }

    public JniAttendeeController getJniAttendeeController() {
        return jniAttendeeController;
    }

    public JniVoiceController getJniVoiceController() {
        return jniVoiceController;
    }

    public JniVideoController getJniVideoController() {
        return jniVideoController;
    }

    public JniScreenSharingController getJniScreenSharingController() {
        return jniScreenSharingController;
    }

    public JniMeetingAttributes getJniMeetingAttributes() {
        return jniMeetingAttributes;
    }

    public JniMeetingStatistics getJniMeetingStatistics() {
        return jniMeetingStatistics;
    }

    boolean isCurrent() {
        return Instance.client == this;
    }

    void setState(int state) {
        if (this.state != state && isCurrent()) {
            this.state = state;
            Instance.notify(Instance.listeners, l -> l.onStateChanged(this, state, 0));
        }
    }

    /**
     * Connects and joins the way the bridge answers: each step is one turn of the main looper. A
     * bridge that wants a password waits for providePassword; a participant of a meeting with a
     * lobby waits there until the bridge admits or rejects it.
     */
    private void start() {
        Instance.post(() -> {
            if (isCurrent()) {
                setState(STATE_STARTING);
                jniSessionController.setState(JniSessionController.STATE_STARTING);
                Instance.notify(Instance.sessionListeners, JniSessionController.Listener::onSessionStarted);
            }
        });
        Instance.post(() -> {
            if (isCurrent()) {
                if (JniMeetingBridge.password != null) {
                    Instance.notify(Instance.sessionListeners, JniSessionController.Listener::onSessionPasswordRequired);
                } else {
                    establish();
                }
            }
        });
    }

    void providePassword(String password) {
        if (state != STATE_STARTING || JniMeetingBridge.password == null
                || jniSessionController.getState() != JniSessionController.STATE_STARTING) {
            return;
        }
        if (JniMeetingBridge.password.equals(password)) {
            Instance.post(() -> {
                if (isCurrent()) {
                    establish();
                }
            });
        } else {
            Instance.destroy(new SessionCloseReason(SessionCloseReason.REASON_BRIDGE, "Incorrect password"));
        }
    }

    private void establish() {
        String name = params.callingName.isEmpty() ? params.settings.attendeeName : params.callingName;
        String email = params.email.isEmpty() ? params.settings.attendeeEmail : params.email;
        Attendee attendee = new Attendee(nextId(), name, email.isEmpty() ? params.phoneNumber : email,
                params.moderatorPin.isEmpty() ? Attendee.ROLE_PARTICIPANT : Attendee.ROLE_MODERATOR,
                SystemClock.elapsedRealtime());
        Session session = new Session(nextId(), attendee, false);
        attendee.getSessions().add(session);
        if (params.audioPolicy == JniMeetingParams.AUDIO_POLICY_INTERNET) {
            session.setMediaType(Session.MEDIA_VOIP_AUDIO, true);
        }
        session.setMute(params.microphonePolicy == JniMeetingParams.MICROPHONE_POLICY_OFF);
        MeetingAttributes.LobbyAttribute lobby = jniMeetingAttributes.getAttributes().getAttribute(MeetingAttributes.LobbyAttribute.class);
        boolean inLobby = lobby != null && lobby.getIntValue() != 0 && attendee.getRoleType() != Attendee.ROLE_MODERATOR;
        session.setInLobby(inLobby);
        jniSessionController.establish(session);
        jniAttendeeController.add(attendee);
        if (inLobby) {
            setState(STATE_LOBBY);
        } else {
            join();
        }
    }

    /**
     * The bridge lets the client in from the lobby, or turns it away.
     */
    void leaveLobby(boolean admitted) {
        Session session = jniSessionController.getClientSession();
        if (state != STATE_LOBBY || session == null) {
            return;
        }
        if (admitted) {
            session.setInLobby(false);
            Instance.notify(Instance.sessionListeners, JniSessionController.Listener::onSessionLobbyAdmit);
            jniAttendeeController.updated(session, JniAttendeeController.FLAG_ROLE);
            join();
        } else {
            Instance.notify(Instance.sessionListeners, JniSessionController.Listener::onSessionLobbyReject);
            Instance.destroy(new SessionCloseReason(SessionCloseReason.REASON_BRIDGE, "Rejected from the lobby"));
        }
    }

    private void join() {
        setState(STATE_ACTIVE);
        updateMedia();
        Instance.post(() -> {
            if (isCurrent()) {
                jniSessionController.setState(JniSessionController.STATE_JOINED);
                Instance.notify(Instance.sessionListeners, JniSessionController.Listener::onSessionJoined);
                if (params.cameraPolicy == JniMeetingParams.CAMERA_POLICY_ON) {
                    jniVideoController.startVideoSharing();
                }
            }
        });
    }

    /**
     * Re-reads the voice, video and screen sharing states after the session or its attendees
     * changed.
     */
    void updateMedia() {
        jniVoiceController.update();
        jniVideoController.update();
        jniScreenSharingController.update();
    }
}

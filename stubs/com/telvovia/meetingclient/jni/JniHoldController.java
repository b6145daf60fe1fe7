// Stand-in for the native meeting engine's hold controller (the engine itself is not here).
package com.telvovia.meetingclient.jni;

public class JniHoldController {
    private static final JniHoldController instance = new JniHoldController();

    public static JniHoldController getInstance() {
        return instance;
    }

    private JniHoldController() {
    }

    public boolean isOnHold() {
        return JniMeetingClient.Instance.get(JniMeetingClient.STATE_ON_HOLD) != null;
    }

    /**
     * Puts the active meeting on hold, or takes a held one off hold.
     */
    public void toggleState() {
        JniMeetingClient client = JniMeetingClient.Instance.get(JniMeetingClient.STATE_ACTIVE | JniMeetingClient.STATE_ON_HOLD);
        if (client != null) {
            client.setState(client.getState() == JniMeetingClient.STATE_ACTIVE
                    ? JniMeetingClient.STATE_ON_HOLD : JniMeetingClient.STATE_ACTIVE);
        }
    }
}

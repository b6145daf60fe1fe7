// Stand-in for the native meeting engine's screen sharing promotion state (the engine itself is not here).
package com.telvovia.meetingclient.jni;

/**
 * A promotion is offered by the bridge (JniMeetingBridge.offerScreenSharingPromotion); until then
 * the state stays NONE.
 */
public class JniScreenSharingPromotionState {
    public static final int NONE = 0;
    // A moderator made the client the presenter; it confirms before sharing
    public static final int CONFIRMATION = 1;
    // The client is offered control of the shared screen
    public static final int CONTROL_CONFIRMATION = 2;
    // The client may accept being promoted to presenter
    public static final int ACCEPTANCE = 3;
    // A remote attendee asks to control the client's shared screen
    public static final int REMOTE_CONTROL_CONFIRMATION = 4;
    public static final int CANCELLED = 5;
    public static final int TIMED_OUT = 6;
    public static final int REMOTE_CONTROL_CANCELLED = 7;

    private final int state;

    JniScreenSharingPromotionState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}

// Stand-in for the native meeting engine's screen sharing promotion state (the engine itself is not here).
package com.telvovia.meetingclient.jni;

/**
 * A promotion is offered by the bridge; none is offered here, so the state stays NONE.
 */
public class JniScreenSharingPromotionState {
    public static final int NONE = 0;

    private final int state;

    JniScreenSharingPromotionState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}

package com.telvovia.commonlib.screencapture;

import com.telvovia.commonlib.utils.Listeners;

/**
 * The state of the screen capture: 0 idle, 1 permission requested, 2 starting, 3 capturing.
 * Listeners hear each change. Used on the main thread.
 */
public class ScreenCaptureController {

    private static final ScreenCaptureController INSTANCE = new ScreenCaptureController();

    private final Listeners<Listener> mListeners = new Listeners<>();
    private int mState = 0;

    public static ScreenCaptureController getInstance() {
        return INSTANCE;
    }

    public int getState() {
        return mState;
    }

    /**
     * Set by whoever drives the capture; listeners are told only about a real change.
     */
    public void setState(int state) {
        if (mState != state) {
            mState = state;
            for (Listener listener : mListeners) {
                listener.onStateChanged(state);
            }
        }
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public interface Listener {
        void onStateChanged(int state);
    }
}

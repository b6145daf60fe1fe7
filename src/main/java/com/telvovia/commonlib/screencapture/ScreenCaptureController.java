/*
 * Tracks a screen capture through a consent request, a start and a running projection, and tells
 * registered listeners of each change. setState drives every move: entering the requested state
 * launches the system consent screen from the top activity. BaseActivity forwards the answer to
 * handleActivityResult, which moves to starting or back to idle. The foreground service then calls
 * startCapturing, which obtains the projection from the saved consent data. Reaching idle from any
 * state drops the consent data and stops the projection.
 */
package com.telvovia.commonlib.screencapture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.Log;

/**
 * The state of the screen capture: 0 idle, 1 permission requested, 2 starting, 3 capturing.
 * Listeners hear each change. Used on the main thread.
 */
public class ScreenCaptureController {

    public static final int STATE_IDLE = 0;
    public static final int STATE_REQUESTED = 1;
    public static final int STATE_STARTING = 2;
    public static final int STATE_CAPTURING = 3;

    private static final Log.Logger LOGGER = new Log.Logger(ScreenCaptureController.class);
    /**
     * Passed to startActivityForResult and matched again in handleActivityResult, so results of
     * other requests to the same activity are ignored.
     */
    private static final int PERMISSION_REQUEST_CODE = 0x5C5C;
    private static final ScreenCaptureController INSTANCE = new ScreenCaptureController();

    private final Listeners<Listener> mListeners = new Listeners<>();
    private int mState = STATE_IDLE;
    private Intent mPermissionData;
    private MediaProjection mMediaProjection;

    public static ScreenCaptureController getInstance() {
        return INSTANCE;
    }

    public int getState() {
        return mState;
    }

    /**
     * Set by whoever drives the capture; listeners are told only about a real change. Requesting
     * asks the user from the top activity; without one the capture goes back to idle.
     */
    public void setState(int state) {
        if (mState == state) {
            return;
        }
        // The state is stored before the listeners run, so a listener reading getState sees the
        // new value, and a listener that calls setState re-enters this method with it already in
        // place.
        mState = state;
        // Idle is the one place the consent data and projection are released, so every way back
        // (refusal, failure, no activity) ends the capture the same way.
        if (state == STATE_IDLE) {
            mPermissionData = null;
            if (mMediaProjection != null) {
                mMediaProjection.stop();
                mMediaProjection = null;
            }
        }
        for (Listener listener : mListeners) {
            listener.onStateChanged(state);
        }
        // The request is launched only after listeners are told. With no top activity, the
        // recursive call notifies them a second time, so they see requested and then idle.
        if (state == STATE_REQUESTED) {
            final Activity activity = Application.getInstance().getActivities().getTopActivity();
            if (activity != null) {
                final MediaProjectionManager manager = activity.getSystemService(MediaProjectionManager.class);
                activity.startActivityForResult(manager.createScreenCaptureIntent(), PERMISSION_REQUEST_CODE);
            } else {
                setState(STATE_IDLE);
            }
        }
    }

    /**
     * The user's answer to the capture request: agreed, the capture starts; refused, it is idle.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The state check drops an answer that arrives after the capture was already sent back to
        // idle, or a second answer to the same request.
        if ((requestCode == PERMISSION_REQUEST_CODE) && (mState == STATE_REQUESTED)) {
            // A refusal and an OK without data both lead to idle, because only non-null data moves
            // the capture on to starting.
            mPermissionData = (resultCode == Activity.RESULT_OK) ? data : null;
            setState((mPermissionData != null) ? STATE_STARTING : STATE_IDLE);
        }
    }

    /**
     * Called from the foreground service that Android requires while the screen is captured.
     */
    public void startCapturing(Context context) {
        // Only the starting state holds consent data, so in any other state the call does nothing.
        if (mState != STATE_STARTING) {
            return;
        }
        try {
            final MediaProjectionManager manager = context.getSystemService(MediaProjectionManager.class);
            mMediaProjection = manager.getMediaProjection(Activity.RESULT_OK, mPermissionData);
            // Reached only after getMediaProjection returned without throwing; any exception here
            // sends the capture back to idle instead of leaving it stuck in starting.
            setState(STATE_CAPTURING);
        } catch (Exception e) {
            LOGGER.e("Failed to start the screen capture", e);
            setState(STATE_IDLE);
        }
    }

    public MediaProjection getMediaProjection() {
        return mMediaProjection;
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

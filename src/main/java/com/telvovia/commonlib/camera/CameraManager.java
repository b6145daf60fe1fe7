/*
 * Opens one camera2 device while camera views are connected and shows its preview in all of them.
 * The first connection opens the camera with the facing that mFlags asks for, and the last
 * disconnection closes it. The state moves STOPPED, STARTING, STARTED, STOPPING and back, driven
 * by device callbacks that arrive on a main-looper handler; listeners hear each state change and
 * each facing change, together with the flags. While the camera is started, a capture session over
 * every ready view surface is rebuilt whenever the views or their surfaces change. After a clean
 * close the camera is opened again if views remain, which is how toggleFacing switches cameras;
 * after a disconnection or error it waits for the next connect.
 */
package com.telvovia.commonlib.camera;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.ui.views.CameraView;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.Log;

import java.util.ArrayList;

/**
 * The device camera, open while at least one camera view is connected, showing its preview in
 * them. Flags: FLAG_FACING_FRONT while the front camera is wanted. Used on the main thread.
 */
public class CameraManager {

    private static final Log.Logger LOGGER = new Log.Logger(CameraManager.class);
    private static final CameraManager INSTANCE = new CameraManager();

    /**
     * STARTING lasts from openCamera to onOpened, and STOPPING from close to onClosed.
     */
    public static final int STATE_STOPPED = 0;
    public static final int STATE_STARTING = 1;
    public static final int STATE_STARTED = 2;
    public static final int STATE_STOPPING = 3;

    public static final int FLAG_FACING_FRONT = 1;

    // The largest preview asked for
    private static final int MAX_PREVIEW_WIDTH = 1280;
    /**
     * choosePreviewSize keeps only sizes within both limits, and uses this pair itself when the
     * camera lists no size that fits.
     */
    private static final int MAX_PREVIEW_HEIGHT = 720;

    public interface StateListener {
        void onStateChanged(int state, int flags);
    }

    public static class StateListenerImpl implements StateListener {
        @Override
        public void onStateChanged(int state, int flags) {
        }
    }

    public static final class Utils {
        private Utils() {
        }

        public static boolean isStarting() {
            return INSTANCE.mState == STATE_STARTING;
        }

        public static boolean isStopping() {
            return INSTANCE.mState == STATE_STOPPING;
        }

        /**
         * The camera is being opened or closed.
         */
        public static boolean isBusy() {
            return isStarting() || isStopping();
        }
    }

    private final Listeners<StateListener> mListeners = new Listeners<>();
    private final ArrayList<CameraView> mViews = new ArrayList<>();
    /**
     * Created on the first open and bound to the main looper, so device and session callbacks run
     * on the same thread as the public methods.
     */
    private Handler mHandler;
    private int mState = STATE_STOPPED;
    private int mFlags = FLAG_FACING_FRONT;
    /**
     * Set on a disconnection or error so that onClosed does not reopen the camera; cleared by
     * connect.
     */
    private boolean mFailed = false;
    private CameraDevice mDevice;
    /**
     * The flags the current or opening device was chosen with; onOpened compares them with mFlags
     * to see whether the other facing was asked for meanwhile, and getPreviewRotation reads them.
     */
    private int mDeviceFlags;
    private Size mPreviewSize;
    /**
     * Degrees from the camera characteristics, or 0 when the camera does not report them.
     */
    private int mSensorOrientation;

    public static CameraManager getInstance() {
        return INSTANCE;
    }

    public int getState() {
        return mState;
    }

    public int getFlags() {
        return mFlags;
    }

    public void addStateListener(StateListener listener) {
        mListeners.add(listener);
    }

    public void removeStateListener(StateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Switches between the front and the back camera; an open camera is closed and the other one
     * opened.
     */
    public void toggleFacing() {
        // XOR flips only the front bit, so 1 becomes 0 and 0 becomes 1.
        mFlags ^= FLAG_FACING_FRONT;
        notifyStateChanged();
        // A started camera is closed, and onClosed reopens it with the new flags while views
        // remain. A camera still STARTING is caught in onOpened by the mDeviceFlags check, one
        // that is STOPPING reopens in onClosed, and a stopped one waits for connect.
        if (mState == STATE_STARTED) {
            close();
        }
    }

    /**
     * The size of the preview pictures, before they are turned by getPreviewRotation; null while
     * the camera is not open.
     */
    public Size getPreviewSize() {
        return (mState == STATE_STARTED) ? mPreviewSize : null;
    }

    /**
     * The degrees the preview pictures are to be turned clockwise on a display turned by
     * displayRotation degrees.
     */
    public int getPreviewRotation(int displayRotation) {
        // Java's % keeps the sign of the left operand, so 360 is added first. With sensor 270 and
        // display 90, the front camera gives (270 + 90) % 360 = 0 and the back camera gives (270 -
        // 90 + 360) % 360 = 180.
        return ((mDeviceFlags & FLAG_FACING_FRONT) != 0)
                ? (mSensorOrientation + displayRotation) % 360
                : (mSensorOrientation - displayRotation + 360) % 360;
    }

    public void connect(CameraView view) {
        // A view is listed once, so a single disconnect removes it.
        if (!mViews.contains(view)) {
            mViews.add(view);
        }
        // Clearing the failure lets onClosed reopen again. If the state is STARTING, onOpened
        // builds the session for all views; if it is STOPPING, onClosed reopens because the list
        // is no longer empty.
        mFailed = false;
        if (mState == STATE_STOPPED) {
            open();
        } else if (mState == STATE_STARTED) {
            updateSession();
        }
    }

    public void disconnect(CameraView view) {
        mViews.remove(view);
        // If the state is STARTING, onOpened finds the list empty and closes the device; if it is
        // STOPPING, onClosed does not reopen.
        if (mState == STATE_STARTED) {
            if (mViews.isEmpty()) {
                close();
            } else {
                updateSession();
            }
        }
    }

    /**
     * A connected view got or lost the surface that shows the preview.
     */
    public void onViewSurfaceChanged(CameraView view) {
        if ((mState == STATE_STARTED) && mViews.contains(view)) {
            updateSession();
        }
    }

    private void setState(int state) {
        // Setting the same state again notifies no one.
        if (mState != state) {
            mState = state;
            notifyStateChanged();
        }
    }

    private void notifyStateChanged() {
        for (StateListener listener : mListeners) {
            listener.onStateChanged(mState, mFlags);
        }
    }

    private void open() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        final android.hardware.camera2.CameraManager manager =
                Application.getInstance().getSystemService(android.hardware.camera2.CameraManager.class);
        try {
            String cameraId = null;
            final int wanted = ((mFlags & FLAG_FACING_FRONT) != 0) ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            for (String id : manager.getCameraIdList()) {
                final Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // The first listed camera is taken as a fallback, and any camera with the wanted
                // facing replaces it, so the last matching one wins. With camera 0 at the back and
                // camera 1 at the front and the front wanted, this gives 1; if only camera 0
                // exists, it gives 0.
                if ((cameraId == null) || ((facing != null) && (facing == wanted))) {
                    cameraId = id;
                }
            }
            // Reached only when the device lists no camera at all; the state stays STOPPED.
            if (cameraId == null) {
                LOGGER.e("No camera");
                return;
            }
            final CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            final Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            mSensorOrientation = (orientation != null) ? orientation : 0;
            mPreviewSize = choosePreviewSize(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP));
            // Recorded before openCamera, because onOpened arrives later on the handler and must
            // see the flags this device was chosen with.
            mDeviceFlags = mFlags;
            setState(STATE_STARTING);
            manager.openCamera(cameraId, mDeviceCallback, mHandler);
        } catch (CameraAccessException | RuntimeException e) {
            LOGGER.e("Failed to open camera", e);
            // Undoes STARTING; mFailed stays as it was, and the next connect tries again from
            // STOPPED.
            setState(STATE_STOPPED);
        }
    }

    private static Size choosePreviewSize(StreamConfigurationMap map) {
        Size best = new Size(MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT);
        final Size[] sizes = (map != null) ? map.getOutputSizes(SurfaceTexture.class) : null;
        if (sizes != null) {
            long bestArea = -1;
            for (Size size : sizes) {
                final long area = (long) size.getWidth() * size.getHeight();
                // Keeps the largest area within the limits, and a tie keeps the earlier size. From
                // 1920x1080, 1280x720 and 640x480 this chooses 1280x720; if only 1920x1080 is
                // offered, the 1280x720 default is returned.
                if ((size.getWidth() <= MAX_PREVIEW_WIDTH) && (size.getHeight() <= MAX_PREVIEW_HEIGHT) && (area > bestArea)) {
                    best = size;
                    bestArea = area;
                }
            }
        }
        return best;
    }

    private void close() {
        // mDevice is set only in onOpened, so while STARTING nothing happens here and the state
        // stays as it is.
        if (mDevice != null) {
            setState(STATE_STOPPING);
            mDevice.close();
        }
    }

    /**
     * Shows the preview in every connected view that has its surface.
     */
    private void updateSession() {
        // Captured so that the session callback can tell whether this device has since been closed
        // or replaced.
        final CameraDevice device = mDevice;
        final ArrayList<Surface> surfaces = new ArrayList<>();
        for (CameraView view : mViews) {
            // Each view gets the chosen size for its surface and returns null while it has none
            // ready.
            final Surface surface = view.getPreviewSurface(mPreviewSize);
            if (surface != null) {
                surfaces.add(surface);
            }
        }
        // With no ready surface, no new session is made.
        if (surfaces.isEmpty()) {
            return;
        }
        try {
            // In camera2, creating a session closes the device's previous one, so the new session
            // covers exactly the current surfaces.
            device.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The device was closed or replaced before the session was configured, so the
                    // session is dropped.
                    if (mDevice != device) {
                        session.close();
                        return;
                    }
                    try {
                        final CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        for (Surface surface : surfaces) {
                            builder.addTarget(surface);
                        }
                        // A repeating preview request that targets every surface, with no capture
                        // callback.
                        session.setRepeatingRequest(builder.build(), null, mHandler);
                    } catch (CameraAccessException | RuntimeException e) {
                        LOGGER.e("Failed to start camera preview", e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    LOGGER.e("Failed to configure camera preview");
                }
            }, mHandler);
        } catch (CameraAccessException | RuntimeException e) {
            LOGGER.e("Failed to create camera preview", e);
        }
    }

    private final CameraDevice.StateCallback mDeviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice device) {
            // Stored before the check, so that close can close it.
            mDevice = device;
            // Nobody is left to see it, or the other camera is wanted by now
            if (mViews.isEmpty() || (mDeviceFlags != mFlags)) {
                close();
                return;
            }
            setState(STATE_STARTED);
            updateSession();
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            // Set before closing, so that onClosed does not reopen.
            mFailed = true;
            device.close();
        }

        @Override
        public void onError(CameraDevice device, int error) {
            LOGGER.e("Camera error " + error);
            mFailed = true;
            device.close();
        }

        @Override
        public void onClosed(CameraDevice device) {
            // Cleared first, so that a session configured later for this device is closed in
            // onConfigured.
            mDevice = null;
            setState(STATE_STOPPED);
            // A camera closed on an error is opened again only when a view connects
            if (!mFailed && !mViews.isEmpty()) {
                open();
            }
        }
    };
}

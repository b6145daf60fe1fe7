/*
 * A request either completes at once, when every permission is already granted or there is no
 * activity to ask from, or it is parked under its id with its arguments while the platform dialog
 * is shown. The matching handleRequestPermissionsResult then takes it out and notifies the
 * listeners. Grant results are not passed on; listeners read them back through
 * isPermissionGranted.
 */
package com.telvovia.commonlib.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.utils.Listeners;

/**
 * Runtime permission requests. Each request is answered once to every listener, with its id, its
 * arguments and the permissions asked for, when the user has reviewed it; the grant state is then
 * read with isPermissionGranted. The activity's permission result must come in through
 * handleRequestPermissionsResult (BaseActivity does so). Used on the main thread.
 */
public class PermissionsController {

    private static final PermissionsController INSTANCE = new PermissionsController();

    private final Listeners<Listener> mListeners = new Listeners<>();
    /**
     * Keyed by request id: a second request with the same id before the first result replaces the
     * first request's arguments, and only the first result to arrive is reported.
     */
    private final SparseArray<Bundle> mPendingRequests = new SparseArray<>();

    public static PermissionsController getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public boolean isPermissionGranted(String permission) {
        return Application.getInstance().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks from the top activity; without one the request is reviewed at once, nothing granted.
     */
    public void requestPermissions(int requestId, String... permissions) {
        requestPermissions(Application.getInstance().getActivities().getTopActivity(), requestId, null, permissions);
    }

    /**
     * Permissions already granted are not asked again; when all are, the request is reviewed at
     * once.
     */
    public void requestPermissions(Activity activity, int requestId, Bundle args, String[] permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            // Once one permission is denied, the && skips the remaining checks. With CAMERA
            // granted and RECORD_AUDIO denied, the result is false and the dialog is shown.
            granted = granted && isPermissionGranted(permission);
        }
        if (granted || (activity == null)) {
            // Listeners are told at once, with the arguments as given; the short form always
            // passes null.
            notifyPermissionsReviewed(requestId, args, permissions);
        } else {
            mPendingRequests.put(requestId, args);
            activity.requestPermissions(permissions, requestId);
        }
    }

    /**
     * Results of requests that did not come from this controller are ignored.
     */
    public void handleRequestPermissionsResult(int requestId, String[] permissions, int[] grantResults) {
        final int index = mPendingRequests.indexOfKey(requestId);
        if (index >= 0) {
            final Bundle args = mPendingRequests.valueAt(index);
            mPendingRequests.removeAt(index);
            // Listeners get the permissions array from the result, which may be empty when the
            // user's interaction was cancelled.
            notifyPermissionsReviewed(requestId, args, permissions);
        }
    }

    private void notifyPermissionsReviewed(int requestId, Bundle args, String[] permissions) {
        for (Listener listener : mListeners) {
            listener.onPermissionsReviewed(requestId, args, permissions);
        }
    }

    public interface Listener {
        void onPermissionsReviewed(int requestId, Bundle args, String[] permissions);
    }
}

/*
 * Base activity that passes every permission result and every activity result on to the two
 * controllers; each controller checks the request code itself, so no filtering happens here.
 */
package com.telvovia.commonlib.ui.activities;

import android.app.Activity;
import android.content.Intent;

import com.telvovia.commonlib.permissions.PermissionsController;
import com.telvovia.commonlib.screencapture.ScreenCaptureController;

/**
 * The base of the app's activities: hands permission results to the PermissionsController and
 * the screen capture consent to the ScreenCaptureController.
 */
public class BaseActivity extends Activity {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded after the framework's own handling.
        PermissionsController.getInstance().handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All results are forwarded; ScreenCaptureController ignores request codes other than its
        // own.
        ScreenCaptureController.getInstance().handleActivityResult(requestCode, resultCode, data);
    }
}

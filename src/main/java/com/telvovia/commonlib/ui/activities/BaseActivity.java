package com.telvovia.commonlib.ui.activities;

import android.app.Activity;

import com.telvovia.commonlib.permissions.PermissionsController;

/**
 * The base of the app's activities: hands permission results to the PermissionsController.
 */
public class BaseActivity extends Activity {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsController.getInstance().handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

/*
 * Resizes a window along one axis by editing its layout params and calling setAttributes, which
 * passes the change to the window manager.
 */
package com.telvovia.commonlib.utils;

import android.view.Window;
import android.view.WindowManager;

public final class ActivityUtils {

    private ActivityUtils() {
    }

    public static void setWindowWidth(Window window, int width) {
        final WindowManager.LayoutParams params = window.getAttributes();
        // Accepts a size in pixels or a LayoutParams constant such as MATCH_PARENT.
        params.width = width;
        window.setAttributes(params);
    }

    public static void setWindowHeight(Window window, int height) {
        final WindowManager.LayoutParams params = window.getAttributes();
        params.height = height;
        window.setAttributes(params);
    }
}

/*
 * Reads the app's own version name through the package manager.
 */
package com.telvovia.commonlib.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class Version {

    private Version() {
    }

    /**
     * Empty when the package cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            // Flag 0 asks for no extra package details. versionName is null when the manifest sets
            // none, and that case also maps to an empty string.
            final String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return (name != null) ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

/*
 * Checks the device for a tablet-sized screen and for telephony support.
 */
package com.telvovia.commonlib.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class Hardware {

    /**
     * The smallest width does not depend on orientation, so the same device gives the same answer
     * in portrait and landscape.
     */
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    private Hardware() {
    }

    public static boolean isTabletFormFactor(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP;
    }

    public static boolean hasTelephonyFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}

/*
 * Reports the platform name, a readable device model, and whether some app can handle a dial
 * request.
 */
package com.telvovia.commonlib.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public final class PlatformUtils {

    private static final String PLATFORM_NAME = "android";

    private PlatformUtils() {
    }

    public static String getPlatformName() {
        return PLATFORM_NAME;
    }

    /**
     * The manufacturer is put in front unless the model already starts with it.
     */
    public static String getDeviceModel() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // The comparison ignores case. For example, manufacturer "Maker" and model "maker Phone 5"
        // give "maker Phone 5", while model "Phone 5" gives "Maker Phone 5".
        if (TextUtils.isEmpty(manufacturer) || model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * True when some app can dial a phone number.
     */
    public static boolean isTelephonyAppInstalled(Context context) {
        // An empty tel: URI is enough to find a dialer. resolveActivity returns null when no
        // activity handles ACTION_DIAL for it.
        final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}

/*
 * Splits the operator string reported by TelephonyManager into its first three characters and the
 * rest. Both halves come from the same validation step.
 */
package com.telvovia.commonlib.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Mobile country and network codes of the network the device is registered on, null when there
 * is none (e.g. no SIM, airplane mode).
 */
public final class TelephonyUtils {

    private static final int MCC_LENGTH = 3;

    private TelephonyUtils() {
    }

    /**
     * The string is kept only when it is longer than three characters, so both parts come out
     * non-empty. A missing service, a null string or a short string all give null.
     */
    private static String getNetworkOperator(Context context) {
        final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String operator = (manager != null) ? manager.getNetworkOperator() : null;
        return ((operator != null) && (operator.length() > MCC_LENGTH)) ? operator : null;
    }

    public static String getMCC(Context context) {
        final String operator = getNetworkOperator(context);
        // For an operator of "12345" this gives "123".
        return (operator != null) ? operator.substring(0, MCC_LENGTH) : null;
    }

    public static String getMNC(Context context) {
        final String operator = getNetworkOperator(context);
        // Everything after the third character: "45" for "12345".
        return (operator != null) ? operator.substring(MCC_LENGTH) : null;
    }
}

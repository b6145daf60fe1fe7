/*
 * Draws random values from one shared SecureRandom in three forms: any nonzero long, or a long or
 * an int with the sign bit cleared.
 */
package com.telvovia.commonlib.utils;

import java.security.SecureRandom;

/**
 * Random identifiers, e.g. for pending-intent and permission request codes.
 */
public final class Uuid {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Uuid() {
    }

    /**
     * Never 0, which callers use as the invalid id.
     */
    public static long genLongUuid() {
        long result;
        do {
            // Draws again on 0, which happens with a chance of one in 2^64 per draw.
            result = RANDOM.nextLong();
        } while (result == 0);
        return result;
    }

    public static long genAbsLongUuid() {
        // Masking the sign bit gives 0 up to Long.MAX_VALUE, with 0 included.
        return RANDOM.nextLong() & Long.MAX_VALUE;
    }

    public static int genAbsIntUuid() {
        // Same masking for int: -1 becomes Integer.MAX_VALUE.
        return RANDOM.nextInt() & Integer.MAX_VALUE;
    }
}

/*
 * Packs two ints into one long and unpacks them again, so that a pair can travel as a single long
 * value.
 */
package com.telvovia.commonlib.utils;

/**
 * Two ints packed in one long: the first in the high half, the second in the low half.
 */
public final class DoubleInt {

    private DoubleInt() {
    }

    public static long encode(int first, int second) {
        // The mask stops a negative second int from sign-extending into the high half; for
        // example, encode(1, -1) is 0x00000001FFFFFFFF.
        return (((long) first) << 32) | (second & 0xFFFFFFFFL);
    }

    public static int decodeFirstInt(long value) {
        return (int) (value >> 32);
    }

    public static int decodeSecondInt(long value) {
        return (int) value;
    }
}

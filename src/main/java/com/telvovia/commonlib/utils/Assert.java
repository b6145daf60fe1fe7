/*
 * Soft assertions that log instead of throwing. The AssertionError is created only so that its
 * stack trace, which shows the caller, goes into the ERROR log.
 */
package com.telvovia.commonlib.utils;

/**
 * A failed assertion is logged with its stack trace and the caller goes on; the result lets the
 * caller skip the code that needs the condition.
 */
public final class Assert {

    private static final Log.Logger LOGGER = new Log.Logger(Assert.class);

    private Assert() {
    }

    public static void ASSERT() {
        ASSERT(false);
    }

    public static boolean ASSERT(boolean condition) {
        if (!condition) {
            LOGGER.e("Assertion failed", new AssertionError());
        }
        return condition;
    }
}

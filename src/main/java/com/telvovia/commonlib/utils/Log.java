/*
 * A static logger on top of android.util.Log, with a global tag, a verbose switch and an optional
 * delegate. A Logger instance carries a class's simple name and passes each message to log. log
 * filters by level, chooses the tag and text, and prints to the system log with any stack trace
 * appended. It then hands the same text to the delegate. The settings are volatile statics, so a
 * change made on one thread is seen by logging on other threads.
 */
package com.telvovia.commonlib.utils;

/**
 * Levels are android.util.Log's priorities (2 verbose, 3 debug, 4 info, 5 warn, 6 error). Verbose
 * and debug messages are written only while verbose logging is enabled.
 */
public final class Log {

    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int DEBUG = android.util.Log.DEBUG;
    public static final int INFO = android.util.Log.INFO;
    public static final int WARN = android.util.Log.WARN;
    public static final int ERROR = android.util.Log.ERROR;

    /**
     * The empty string means no global tag is set.
     */
    private static volatile String sTag = "";
    private static volatile boolean sVerboseLoggingEnabled = false;
    private static volatile Delegate sDelegate = null;

    private Log() {
    }

    /**
     * Receives every message that is allowed, after it was written to the system log.
     */
    public interface Delegate {
        void onLog(int level, String tag, String message, Throwable throwable);
    }

    public static void setTag(String tag) {
        sTag = (tag != null) ? tag : "";
    }

    public static void setVerboseLoggingEnabled(boolean enabled) {
        sVerboseLoggingEnabled = enabled;
    }

    public static void setDelegate(Delegate delegate) {
        sDelegate = delegate;
    }

    public static boolean isLoggingAllowed(int level) {
        // With verbose logging off, DEBUG (3) is dropped while INFO (4) and above pass; with it
        // on, every level from VERBOSE (2) up passes.
        return sVerboseLoggingEnabled ? (level >= VERBOSE) : (level >= INFO);
    }

    private static void log(int level, String name, String message, Throwable throwable) {
        if (!isLoggingAllowed(level)) {
            return;
        }
        // The global tag names the app; without one the class name is the tag.
        final String tag = sTag.isEmpty() ? name : sTag;
        // With a global tag, the class name moves into the text. For example, tag "App" and class
        // "Foo" give tag "App" and text "Foo: started". A null message appears as "null".
        final String text = sTag.isEmpty() ? String.valueOf(message) : (name + ": " + message);
        android.util.Log.println(level, tag, (throwable != null)
                ? (text + '\n' + android.util.Log.getStackTraceString(throwable)) : text);
        // The delegate is read once into a local, so a concurrent setDelegate(null) cannot cause a
        // call on null. The delegate receives the text without the stack trace appended.
        final Delegate delegate = sDelegate;
        if (delegate != null) {
            delegate.onLog(level, tag, text, throwable);
        }
    }

    public static class Logger {
        private final String mName;

        public Logger(Class<?> cls) {
            // getSimpleName drops the package, and for an anonymous class it gives an empty name.
            mName = cls.getSimpleName();
        }

        public void d(String message) {
            log(DEBUG, mName, message, null);
        }

        public void i(String message) {
            log(INFO, mName, message, null);
        }

        public void e(String message) {
            log(ERROR, mName, message, null);
        }

        public void e(String message, Throwable throwable) {
            log(ERROR, mName, message, throwable);
        }
    }
}

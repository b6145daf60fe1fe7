// Stand-in for the native meeting engine's logger (the engine itself is not here).
package com.telvovia.meetingclient.jni;

/**
 * The engine writes its own log; the stand-in writes none and only keeps the setup.
 */
public final class JniLogger {
    private static volatile boolean verbose;
    private static volatile boolean logToFile;

    private JniLogger() {
    }

    public static void setup(boolean verbose, boolean logToFile) {
        JniLogger.verbose = verbose;
        JniLogger.logToFile = logToFile;
    }
}

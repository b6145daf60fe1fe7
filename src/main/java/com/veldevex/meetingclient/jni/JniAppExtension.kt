/*
 * Forwards the two logger switches to the native JniLogger and holds no state of its own.
 */
package com.veldevex.meetingclient.jni

import com.telvovia.meetingclient.jni.JniLogger

/**
 * The app's setup of the engine as a whole, for all of its clients.
 */
object JniAppExtension {

    /**
     * The engine keeps its own log: verbose while advanced logging is on, and in a file only when
     * asked.
     */
    fun setupLogger(verbose: Boolean, logToFile: Boolean) {
        // Both flags are passed through unchanged; JniLogger decides what they do.
        JniLogger.setup(verbose, logToFile)
    }
}

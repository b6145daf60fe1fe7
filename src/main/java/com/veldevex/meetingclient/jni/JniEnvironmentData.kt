/*
 * Captures the app id, installation id, device model and OS release at construction; the values
 * stay fixed for the object's life.
 */
package com.veldevex.meetingclient.jni

import android.os.Build

import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.config.BuildConfiguration

/**
 * What the engine is told about the app and the device when a meeting starts.
 */
class JniEnvironmentData {
    val appId: String = BuildConfiguration.getAppId()
    /**
     * Needs the application instance, and creates the installation id on first use.
     */
    val appUuid: String = Application.getInstance().uuid
    /**
     * Build fields are treated as nullable, with an empty string in place of null.
     */
    val deviceModel: String = Build.MODEL ?: ""
    val osVersion: String = Build.VERSION.RELEASE ?: ""
}

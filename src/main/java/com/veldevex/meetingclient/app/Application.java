/*
 * The process-wide application object. onCreate publishes the instance in a static field, then
 * sets up logging, the native engine extension and the presence and soft-phone notification
 * controllers, in that order. It also answers device questions (foreground, debuggable, low RAM,
 * car mode), holds an id stored per installation and names the cache folders. It gives WorkManager
 * a configuration bound to the main process.
 */
package com.veldevex.meetingclient.app;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;


import java.io.File;
import java.util.UUID;

public class Application extends com.telvovia.commonlib.application.Application implements androidx.work.Configuration.Provider {
    private static final String PREFERENCES_NAME = "application";
    private static final String PREFERENCE_UUID = "uuid";

    /**
     * Null until onCreate runs, so getInstance and everything that reaches preferences through it
     * must not be used before then.
     */
    public static Application instance;

    private String uuid;

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate, so anything the base class starts can already reach
        // getInstance.
        instance = this;
        super.onCreate();
        // Runs before the other setups, so they start with the logger configured.
        com.veldevex.meetingclient.logs.LogsManager.INSTANCE.setupLogger();
        com.veldevex.meetingclient.jni.JniMeetingClientAppExtension.INSTANCE.initialize();
        com.veldevex.meetingclient.presence.PresenceNotificationsController.INSTANCE.initialize();
        com.veldevex.meetingclient.softphone.SoftPhoneNotificationsController.INSTANCE.initialize();
    }

    /**
     * Generated on the first start and kept in the preferences, so it stays the same for the
     * installation.
     */
    public synchronized String getUuid() {
        if (uuid == null) {
            SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            uuid = preferences.getString(PREFERENCE_UUID, null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                // The field already holds the id, so later calls return it without touching the
                // preferences, even before apply has finished writing.
                preferences.edit().putString(PREFERENCE_UUID, uuid).apply();
            }
        }
        return uuid;
    }

    public boolean isInForeground() {
        return getActivities().isAppInForeground();
    }

    public boolean isDebug() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public boolean isLowPerformanceConfiguration() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager is treated the same as a low-RAM device.
        return activityManager == null || activityManager.isLowRamDevice();
    }

    public boolean isVirtualBackgroundAvailable() {
        // Virtual background is offered only on devices that are not low-RAM.
        return !isLowPerformanceConfiguration();
    }

    public boolean isCarUiModeActive() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    public File getCacheDirectory() {
        return getCacheDir();
    }

    public File getTempDirectory() {
        // Only builds the path; the folder is not created here.
        return new File(getCacheDir(), "temp");
    }

    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        // Pins WorkManager's default process to the package name, which is the main process, so
        // WorkManager initializes there and not in other processes of the app.
        return new androidx.work.Configuration.Builder()
                .setDefaultProcessName(getPackageName())
                .build();
    }
}

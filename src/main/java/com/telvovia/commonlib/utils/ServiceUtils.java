/*
 * Static helpers that move an Android service into and out of the foreground state, which is tied
 * to a posted notification.
 */
package com.telvovia.commonlib.utils;

import android.app.Notification;
import android.app.Service;

public final class ServiceUtils {

    private ServiceUtils() {
    }

    public static void enableForegroundMode(Service service, int notificationId, Notification notification) {
        // The notification stays posted under this id while the service remains in the foreground.
        service.startForeground(notificationId, notification);
    }

    /**
     * Without removeNotification the notification stays, detached from the service.
     */
    public static void disableForegroundMode(Service service, boolean removeNotification) {
        service.stopForeground(removeNotification ? Service.STOP_FOREGROUND_REMOVE : Service.STOP_FOREGROUND_DETACH);
    }
}

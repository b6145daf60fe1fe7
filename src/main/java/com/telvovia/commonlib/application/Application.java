/*
 * Tracks the app's activities and whether it is in the foreground by registering the inner
 * Activities object for lifecycle callbacks in onCreate. Each lifecycle step is forwarded to every
 * registered listener as one of the event constants, and the first start and last stop are also
 * reported as moves to the foreground and background. The static instance is assigned in onCreate,
 * so getInstance, getActivities and the Services helpers give usable values only after the
 * platform has created the application. Services.startService chooses between a plain and a
 * foreground service start from the started count that Activities keeps.
 */
package com.telvovia.commonlib.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.telvovia.commonlib.utils.Listeners;

import java.util.ArrayList;

/**
 * The base application: keeps the living activities, knows whether the app is in the foreground
 * and tells its listeners about both. Used on the main thread.
 */
public class Application extends android.app.Application {

    /**
     * Values passed as the event argument of onActivityLifecycleEvent, one for each callback that
     * Activities forwards; saving instance state has no event.
     */
    public static final int ACTIVITY_EVENT_CREATED = 0;
    public static final int ACTIVITY_EVENT_STARTED = 1;
    public static final int ACTIVITY_EVENT_RESUMED = 2;
    public static final int ACTIVITY_EVENT_PAUSED = 3;
    public static final int ACTIVITY_EVENT_STOPPED = 4;
    public static final int ACTIVITY_EVENT_DESTROYED = 5;

    /**
     * Null until onCreate runs, and never cleared afterwards.
     */
    private static Application sInstance;

    private final Activities mActivities = new Activities();
    private final Listeners<Listener> mListeners = new Listeners<>();

    public static Application getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Only activities created after this registration are seen; the list starts empty and the
        // started count at zero.
        registerActivityLifecycleCallbacks(mActivities);
    }

    public Activities getActivities() {
        return mActivities;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public interface Listener {
        void onActivityLifecycleEvent(Activity activity, int event);
        void onAppMovedToForeground();
        void onAppMovedToBackground();
    }

    /**
     * Empty implementation, so a listener overrides only the callbacks it needs.
     */
    public static class ListenerImpl implements Listener {
        @Override
        public void onActivityLifecycleEvent(Activity activity, int event) {
        }

        @Override
        public void onAppMovedToForeground() {
        }

        @Override
        public void onAppMovedToBackground() {
        }
    }

    /**
     * The app is in the foreground while at least one activity is started. The top activity is
     * the living one resumed last, or created last if none was resumed since.
     */
    public class Activities implements ActivityLifecycleCallbacks {
        /**
         * Kept in order of last creation or resume, so the last element is the top activity; an
         * activity stays listed while stopped, until it is destroyed.
         */
        private final ArrayList<Activity> mActivities = new ArrayList<>();
        /**
         * Counts activities between onActivityStarted and onActivityStopped. Android starts the
         * next activity before it stops the previous one, so switching activities takes the count
         * 1, 2, 1 and never reaches zero.
         */
        private int mStartedCount;

        public Activity getTopActivity() {
            // Null when no activity is alive.
            return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
        }

        public boolean isAppInForeground() {
            return mStartedCount > 0;
        }

        private void notifyActivityEvent(Activity activity, int event) {
            for (Listener listener : mListeners) {
                listener.onActivityLifecycleEvent(activity, event);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            mActivities.add(activity);
            notifyActivityEvent(activity, ACTIVITY_EVENT_CREATED);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            mStartedCount++;
            notifyActivityEvent(activity, ACTIVITY_EVENT_STARTED);
            // Only the step from 0 to 1 reports the foreground; a second activity starting takes
            // the count from 1 to 2 and stays silent.
            if (mStartedCount == 1) {
                for (Listener listener : mListeners) {
                    listener.onAppMovedToForeground();
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Removing and then adding moves an activity that is already listed to the end without
            // duplicating it: with [A, B], A resuming gives [B, A].
            mActivities.remove(activity);
            mActivities.add(activity);
            notifyActivityEvent(activity, ACTIVITY_EVENT_RESUMED);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            notifyActivityEvent(activity, ACTIVITY_EVENT_PAUSED);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            mStartedCount--;
            notifyActivityEvent(activity, ACTIVITY_EVENT_STOPPED);
            // Only the step from 1 to 0 reports the background.
            if (mStartedCount == 0) {
                for (Listener listener : mListeners) {
                    listener.onAppMovedToBackground();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            mActivities.remove(activity);
            notifyActivityEvent(activity, ACTIVITY_EVENT_DESTROYED);
        }
    }

    public static final class Services {
        private Services() {
        }

        /**
         * From the background, Android 8 and later let a service start only as a foreground
         * service, which must then call startForeground.
         */
        public static void startService(Intent intent) {
            final Application app = getInstance();
            // getInstance must already be set, so this needs Application.onCreate to have run;
            // below Android 8 the plain start is always used.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && !app.getActivities().isAppInForeground()) {
                app.startForegroundService(intent);
            } else {
                app.startService(intent);
            }
        }

        public static void stopService(Intent intent) {
            getInstance().stopService(intent);
        }
    }
}

package com.telvovia.commonlib.tracker;

import com.telvovia.commonlib.utils.Log;

import java.util.Map;

/**
 * App analytics. No analytics or attribution service is attached to this build: events are
 * written to the log, and no conversion attribute is known.
 */
public class Tracker {

    private static final Log.Logger LOGGER = new Log.Logger(Tracker.class);
    private static final Tracker INSTANCE = new Tracker();

    public static Tracker getInstance() {
        return INSTANCE;
    }

    public void trackEvent(String event) {
        LOGGER.i("Event: " + event);
    }

    public void trackEvent(String event, Map<String, String> params) {
        LOGGER.i("Event: " + event + ", params: " + params);
    }

    /**
     * The value an attribution service reported for the install; null when none did.
     *
     * @param sources Bits of the attribution services to ask
     */
    public Object getConversionAttribute(int sources, String attribute) {
        return null;
    }
}

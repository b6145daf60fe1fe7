/*
 * Passes analytics events to the log and to the single AttributionService instance, and reads the
 * install's conversion attributes back from that same service.
 */
package com.telvovia.commonlib.tracker;

import com.attribution.AttributionService;
import com.telvovia.commonlib.utils.Log;

import java.util.Map;

/**
 * App analytics. Events are written to the log and handed to the attribution service, which also
 * reports the install's conversion attributes.
 */
public class Tracker {

    /** The bit of the attribution service in getConversionAttribute's sources. */
    private static final int SOURCE_ATTRIBUTION = 8;

    private static final Log.Logger LOGGER = new Log.Logger(Tracker.class);
    private static final Tracker INSTANCE = new Tracker();

    public static Tracker getInstance() {
        return INSTANCE;
    }

    public void trackEvent(String event) {
        LOGGER.i("Event: " + event);
        // The one-argument form sends the event with null parameters.
        AttributionService.getInstance().logEvent(event, null);
    }

    public void trackEvent(String event, Map<String, String> params) {
        LOGGER.i("Event: " + event + ", params: " + params);
        AttributionService.getInstance().logEvent(event, params);
    }

    /**
     * The value an attribution service reported for the install; null when none did.
     *
     * @param sources Bits of the attribution services to ask
     */
    public Object getConversionAttribute(int sources, String attribute) {
        // Only bit 8 decides: sources 9 has it set, so the service is asked, while sources 1 skips
        // it and returns null. Null also comes back when the service has no conversion data or
        // lacks the attribute.
        if ((sources & SOURCE_ATTRIBUTION) != 0) {
            Map<String, Object> data = AttributionService.getInstance().getConversionData();
            if (data != null) {
                return data.get(attribute);
            }
        }
        return null;
    }
}

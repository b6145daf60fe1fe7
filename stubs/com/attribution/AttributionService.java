// Stand-in for the outside install-attribution (ad) service that the app's Tracker reports to; the
// service itself is not rebuilt here. It keeps the events it is given and reports no conversion data
// unless the host side sets it.
package com.attribution;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttributionService {
    private static final AttributionService INSTANCE = new AttributionService();

    public static class Event {
        public final String name;
        public final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }
    }

    private final List<Event> events = new ArrayList<>();
    private Map<String, Object> conversionData;

    public static AttributionService getInstance() {
        return INSTANCE;
    }

    public synchronized void logEvent(String name, Map<String, String> params) {
        events.add(new Event(name, params));
    }

    /** The install's conversion data as the service reported it; null before it has. */
    public synchronized Map<String, Object> getConversionData() {
        return conversionData;
    }

    /** Host side: the events the service was given, oldest first. */
    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    /** Host side: the service reports the install's conversion data. */
    public synchronized void setConversionData(Map<String, Object> conversionData) {
        this.conversionData = conversionData;
    }
}

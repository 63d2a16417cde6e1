package com.torretix.products.gateway.config;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The configured events: setting events (a comma separated list of names) and for each name
 * event.NAME.synchronous and event.NAME.processingLocations.
 */
public class EventConfig {
    private LinkedHashMap events = new LinkedHashMap();

    public EventConfig(Properties settings) {
        // Names are trimmed, so "a, b" gives a and b. StringTokenizer skips empty tokens between
        // commas, and a repeated name is kept once.
        StringTokenizer names = new StringTokenizer(settings.getProperty("events", ""), ",");
        while (names.hasMoreTokens()) {
            String name = names.nextToken().trim();
            // A missing setting, or any value but true, makes the event asynchronous, as
            // Boolean.valueOf then gives false.
            boolean synchronous = Boolean.valueOf(settings.getProperty("event." + name + ".synchronous")).booleanValue();
            String locations = settings.getProperty("event." + name + ".processingLocations", "LocalOnly");
            events.put(name, new CfgEvent(name, synchronous, locations));
        }
    }

    /**
     * @return the configured event of that name, null when there is none
     */
    public CfgEvent getEvent(String name) {
        return (CfgEvent)events.get(name);
    }

    public Collection getEvents() {
        return events.values();
    }
}

/* Stands in for the platform's activity information, which is not in this repo. */
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

import java.util.HashMap;
import java.util.Map;

/** Objects that handlers of an activity event register for the activity, one per interface. */
public class ActivityInfo {

    private final Map<Class<?>, Object> interfaces = new HashMap<>();

    public <T> void registerInterface(Class<T> type, T implementation) {
        interfaces.put(type, implementation);
    }

    /** The object registered for the interface, or null. */
    public <T> T getInterface(Class<T> type) {
        return type.cast(interfaces.get(type));
    }
}

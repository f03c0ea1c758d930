/* Stands in for the platform's service request, which is not in this repo. */
package com.pb.spectrum.platform.server.runtime.api.service;

import java.util.HashMap;
import java.util.Map;

public class ServiceRequest {

    private final String serviceName;
    private final Map<String, String> context = new HashMap<>();

    public ServiceRequest(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    /** The context value of the key, or the default when the request has none. */
    public String getContext(String key, String defaultValue) {
        String value = context.get(key);
        return value != null ? value : defaultValue;
    }

    public void setContext(String key, String value) {
        context.put(key, value);
    }
}

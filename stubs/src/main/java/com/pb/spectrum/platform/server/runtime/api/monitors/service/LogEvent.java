/* Stands in for the platform's service log event, which is not in this repo. */
package com.pb.spectrum.platform.server.runtime.api.monitors.service;

import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;

/** A service request with the response it got. */
public class LogEvent {

    private final ServiceRequest request;
    private final ServiceResponse response;

    public LogEvent(ServiceRequest request, ServiceResponse response) {
        this.request = request;
        this.response = response;
    }

    public ServiceRequest getRequest() {
        return request;
    }

    public ServiceResponse getResponse() {
        return response;
    }
}

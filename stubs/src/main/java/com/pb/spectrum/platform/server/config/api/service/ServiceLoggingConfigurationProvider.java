/* Stands in for the platform's service logging configuration, which is not in this repo. */
package com.pb.spectrum.platform.server.config.api.service;

/** Whether service requests are logged. */
public class ServiceLoggingConfigurationProvider {

    private volatile boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

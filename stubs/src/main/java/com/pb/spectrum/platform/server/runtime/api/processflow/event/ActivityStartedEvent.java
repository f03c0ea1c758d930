/* Stands in for the platform's activity event, which is not in this repo. */
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;

import java.util.Date;

public class ActivityStartedEvent extends ActivityEvent {

    private final String label;

    public ActivityStartedEvent(String processId, String activityId, DataflowProcessState state, Date timestamp, String label) {
        super(processId, activityId, state, timestamp);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}

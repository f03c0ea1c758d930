/* Stands in for the platform's activity event, which is not in this repo. */
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;

import java.util.Date;

public class ActivityEvent {

    private final String processId;
    private final String activityId;
    private final DataflowProcessState state;
    private final Date timestamp;
    private final ActivityInfo activityInfo = new ActivityInfo();

    public ActivityEvent(String processId, String activityId, DataflowProcessState state, Date timestamp) {
        this.processId = processId;
        this.activityId = activityId;
        this.state = state;
        this.timestamp = timestamp;
    }

    public String getProcessId() {
        return processId;
    }

    public String getActivityId() {
        return activityId;
    }

    public DataflowProcessState getState() {
        return state;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public ActivityInfo getActivityInfo() {
        return activityInfo;
    }
}

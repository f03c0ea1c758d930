/* Stands in for the platform's activity event, which is not in this repo. */
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;

import java.util.Date;

public class ActivityCompletedEvent extends ActivityEvent {

    private final int returnCode;
    private final String message;

    public ActivityCompletedEvent(String processId, String activityId, DataflowProcessState state, Date timestamp,
                                  int returnCode, String message) {
        super(processId, activityId, state, timestamp);
        this.returnCode = returnCode;
        this.message = message;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getMessage() {
        return message;
    }
}

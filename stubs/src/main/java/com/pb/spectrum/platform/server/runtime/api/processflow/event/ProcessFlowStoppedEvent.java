/* Stands in for the platform's process flow event, which is not in this repo. */
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;

import java.util.Date;

public class ProcessFlowStoppedEvent extends ProcessFlowEvent {

    private final String message;

    public ProcessFlowStoppedEvent(String processId, DataflowProcessState state, Date timestamp, String message) {
        super(processId, state, timestamp);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

/* Stands in for the platform's process flow event, which is not in this repo. */
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;

import java.util.Date;

public class ProcessFlowEvent {

    private final String processId;
    private final DataflowProcessState state;
    private final Date timestamp;

    public ProcessFlowEvent(String processId, DataflowProcessState state, Date timestamp) {
        this.processId = processId;
        this.state = state;
        this.timestamp = timestamp;
    }

    public String getProcessId() {
        return processId;
    }

    public DataflowProcessState getState() {
        return state;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}

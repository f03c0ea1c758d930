/* Stands in for the platform's process flow event, which is not in this repo. */
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;

import java.util.Date;

public class ProcessFlowCompletedEvent extends ProcessFlowEvent {

    public ProcessFlowCompletedEvent(String processId, DataflowProcessState state, Date timestamp) {
        super(processId, state, timestamp);
    }
}

/*
 * Kinds of run, a job or a process flow, each with a lowercase value that toString returns, such
 * as "processflow".
 */
package com.pb.spectrum.platform.server.transaction.api.history.types;

public enum FlowType {
    JOB("job"),
    PROCESS_FLOW("processflow");

    private final String value;

    FlowType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}

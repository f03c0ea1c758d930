/* Stands in for the platform's dataflow process state, which is not in this repo. */
package com.pb.spectrum.platform.server.runtime.api.dataflow;

public enum DataflowProcessState {
    READY, RUNNING, PAUSED, REPORTING, SUCCEEDED, FAILED, CANCELED;

    /** True for the states a process does not leave: succeeded, failed and canceled. */
    public boolean isDead() {
        return this == SUCCEEDED || this == FAILED || this == CANCELED;
    }
}

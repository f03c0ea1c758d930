package com.pb.spectrum.platform.server.transaction.api.processflow;

public interface ProcessFlowTransactionProvider {

    void removeProcessFlowStatus(String processId) throws ProcessFlowTransactionException;

    /**
     * Unlinks the job with the given id from its activity in the process flow.
     */
    void removeJobActivityStatus(String processId, String jobId) throws ProcessFlowTransactionException;
}

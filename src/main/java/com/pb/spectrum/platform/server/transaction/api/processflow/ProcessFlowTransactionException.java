/*
 * Checked exception for failed process flow operations, built from either a message or an
 * underlying cause.
 */
package com.pb.spectrum.platform.server.transaction.api.processflow;

public class ProcessFlowTransactionException extends Exception {

    public ProcessFlowTransactionException(String message) {
        super(message);
    }

    public ProcessFlowTransactionException(Throwable cause) {
        super(cause);
    }
}

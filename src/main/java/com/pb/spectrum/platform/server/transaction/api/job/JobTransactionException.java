/*
 * Checked exception that wraps the cause of a failed job operation.
 */
package com.pb.spectrum.platform.server.transaction.api.job;

public class JobTransactionException extends Exception {

    public JobTransactionException(Throwable cause) {
        super(cause);
    }
}

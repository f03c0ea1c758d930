/*
 * Checked exception whose one constructor wraps another throwable as cause.
 */
package com.pb.spectrum.platform.server.transaction.api.report;

public class ReportTransactionException extends Exception {

    public ReportTransactionException(Throwable cause) {
        super(cause);
    }
}

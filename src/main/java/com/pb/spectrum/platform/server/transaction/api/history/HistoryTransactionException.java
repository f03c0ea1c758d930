/*
 * Checked exception for failed history operations, built from either a message or an underlying
 * cause.
 */
package com.pb.spectrum.platform.server.transaction.api.history;

public class HistoryTransactionException extends Exception {

    public HistoryTransactionException(String message) {
        super(message);
    }

    public HistoryTransactionException(Throwable cause) {
        super(cause);
    }
}

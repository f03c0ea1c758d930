/*
 * A checked exception that can only be built around an underlying cause.
 */
package com.pb.spectrum.platform.server.transaction.api.bundle;

public class ResourceBundleTransactionException extends Exception {

    public ResourceBundleTransactionException(Throwable cause) {
        super(cause);
    }
}

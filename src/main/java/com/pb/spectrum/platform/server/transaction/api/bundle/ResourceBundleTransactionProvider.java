package com.pb.spectrum.platform.server.transaction.api.bundle;

/**
 * The resource bundle operations are declared by the platform-managed
 * ResourceBundleTransactionManager.
 */
public interface ResourceBundleTransactionProvider {
}

/*
 * Contract for the operation that purges or archives transaction history.
 */
package com.pb.spectrum.platform.server.transaction.core.archive;

public interface ArchiveTransactionManager {
	void archive() throws Exception;
}

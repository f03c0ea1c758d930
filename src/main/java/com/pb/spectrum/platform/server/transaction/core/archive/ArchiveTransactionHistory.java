/*
 * Delegates the archive entry point to an injected ArchiveTransactionManager, whose implementation
 * performs the actual purge and optional archive; setArchiveTransactionManager must be called
 * before archive(), or the call fails with a NullPointerException.
 */
package com.pb.spectrum.platform.server.transaction.core.archive;

import com.pb.spectrum.platform.server.common.archive.Archivable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArchiveTransactionHistory implements Archivable {
	private static final Log log = LogFactory.getLog(ArchiveTransactionHistory.class);
	ArchiveTransactionManager archiveTransactionManager;

	public void setArchiveTransactionManager(ArchiveTransactionManager archiveTransactionManager) {
		this.archiveTransactionManager = archiveTransactionManager;
	}

	public void archive() throws Exception {
		archiveTransactionManager.archive();
	}
}

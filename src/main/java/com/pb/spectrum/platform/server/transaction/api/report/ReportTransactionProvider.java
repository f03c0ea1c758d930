package com.pb.spectrum.platform.server.transaction.api.report;

/**
 * The report operations are declared by the platform-managed ReportTransactionManager.
 */
public interface ReportTransactionProvider {
}

/*
 * Holds the success, failure and error counts of one ServiceHistorySummaryKey as a fixed value.
 * All four fields are final and set once in the constructor, and there are no increment methods,
 * so totals are summed before it is built.
 */
package com.pb.spectrum.platform.server.transaction.api.service;

public class ServiceHistorySummary {

    private final ServiceHistorySummaryKey key;
    private final int successCount;
    private final int failureCount;
    private final int errorCount;

    public ServiceHistorySummary(ServiceHistorySummaryKey key, int successCount, int failureCount, int errorCount) {
        this.key = key;
        this.successCount = successCount;
        this.failureCount = failureCount;
        this.errorCount = errorCount;
    }

    public ServiceHistorySummaryKey getKey() {
        return key;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public int getErrorCount() {
        return errorCount;
    }
}

/*
 * Accumulates success, failure and error totals for one account and service pair, both fixed at
 * construction. Each total starts at zero and grows only through its increment method; nothing
 * here is synchronized.
 */
package com.pb.spectrum.platform.server.transaction.api.service;

/**
 * Request counts of one service for one account.
 */
public class ServiceHistory {

    private final String accountId;
    private final String service;
    private int successCount;
    private int failureCount;
    private int errorCount;

    public ServiceHistory(String accountId, String service) {
        this.accountId = accountId;
        this.service = service;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getService() {
        return service;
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

    /**
     * Adds count as given without a range check, so one call can record a whole batch: calls with
     * 3 then 4 leave 7.
     */
    public void incrementSuccessCount(int count) {
        successCount += count;
    }

    public void incrementFailureCount(int count) {
        failureCount += count;
    }

    public void incrementErrorCount(int count) {
        errorCount += count;
    }
}

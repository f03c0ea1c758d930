/*
 * Holds four final identifying values, set only by the constructor. It defines no equals or
 * hashCode, so two instances compare by identity; TransactionSummaryKey adds value equality on the
 * same four getters.
 */
package com.pb.spectrum.platform.server.transaction.api.service;

import java.io.Serializable;
import java.util.Date;

/**
 * Names the counts of one service, account and processing component on one day.
 */
public class ServiceHistorySummaryKey implements Serializable {

    private final String service;
    private final String accountId;
    private final String processedBy;
    private final Date requestDate;

    public ServiceHistorySummaryKey(String service, String accountId, String processedBy, Date requestDate) {
        this.service = service;
        this.accountId = accountId;
        this.processedBy = processedBy;
        // Keeps the caller's Date object; Date itself is mutable.
        this.requestDate = requestDate;
    }

    public String getService() {
        return service;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getProcessedBy() {
        return processedBy;
    }

    public Date getRequestDate() {
        return requestDate;
    }
}

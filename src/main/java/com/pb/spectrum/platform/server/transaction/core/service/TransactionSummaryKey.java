/*
 * Gives ServiceHistorySummaryKey value equality for use in hash maps and sets. Two keys are equal
 * when service, account, processing component and request date all match, with nulls matching
 * nulls, and hashCode hashes the same four values.
 */
package com.pb.spectrum.platform.server.transaction.core.service;

import com.pb.spectrum.platform.server.transaction.api.service.ServiceHistorySummaryKey;

import java.util.Date;
import java.util.Objects;

/**
 * Identifies a ServiceTransactionSummary: one service, account and processing component on one day.
 */
public class TransactionSummaryKey extends ServiceHistorySummaryKey {

  public TransactionSummaryKey(String service, String accountId, String processedBy, Date requestDate) {
    super(service, accountId, processedBy, requestDate);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact class match: a plain ServiceHistorySummaryKey with equal values is not equal to this
    // key.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TransactionSummaryKey other = (TransactionSummaryKey) o;
    // Date.equals compares milliseconds, so 09:00 and 17:00 of the same day give different keys.
    return Objects.equals(getService(), other.getService()) && Objects.equals(getAccountId(), other.getAccountId())
        && Objects.equals(getProcessedBy(), other.getProcessedBy()) && Objects.equals(getRequestDate(), other.getRequestDate());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getService(), getAccountId(), getProcessedBy(), getRequestDate());
  }
}

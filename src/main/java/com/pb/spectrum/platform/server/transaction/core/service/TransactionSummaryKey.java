package com.pb.spectrum.platform.server.transaction.core.service;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * Identifies a ServiceTransactionSummary: one service, account and processing component on one day.
 */
public class TransactionSummaryKey implements Serializable {

  private final String service;
  private final String accountId;
  private final String processedBy;
  private final Date requestDate;

  public TransactionSummaryKey(String service, String accountId, String processedBy, Date requestDate) {
    this.service = service;
    this.accountId = accountId;
    this.processedBy = processedBy;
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TransactionSummaryKey other = (TransactionSummaryKey) o;
    return Objects.equals(service, other.service) && Objects.equals(accountId, other.accountId)
        && Objects.equals(processedBy, other.processedBy) && Objects.equals(requestDate, other.requestDate);
  }

  @Override
  public int hashCode() {
    return Objects.hash(service, accountId, processedBy, requestDate);
  }
}

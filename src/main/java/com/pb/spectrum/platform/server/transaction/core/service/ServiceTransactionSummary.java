/*
 * Persisted per-day counters for one service, account and processing component, identified by a
 * TransactionSummaryKey. The day field copies the key's request date, and type holds the TX
 * marker, so the type and day index can serve range queries and clearing. The increment methods
 * accumulate the counts from each logged batch.
 */
package com.pb.spectrum.platform.server.transaction.core.service;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.Index;
import com.pb.spectrum.api.persistence.Indexes;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlType;

/**
 * Represents service transaction counts by day per service, account id and processing component.
 */
@NodeEntity(name = "ServiceTransactionSummary")
@Indexes({
  @Index(fields = {"type", "day"})
})
@XmlType(name = "ServiceTransactionSummary")
public class ServiceTransactionSummary implements Serializable {

  @Id
  private TransactionSummaryKey key;

  @Property(name = "type")
  private String type = ServiceLoggingTransactionManagerImpl.TRANSACTION_TYPE;

  // Set from the key's request date by the counting constructor; setDay can make it differ from
  // getRequestDate.
  @Property(name = "day")
  private Date day;

  @Property(name = "successCount")
  private int successCount;

  @Property(name = "failureCount")
  private int failureCount;

  @Property(name = "errorCount")
  private int errorCount;

  // Leaves key and day null, so the key-based getters throw NullPointerException until setKey is
  // called.
  public ServiceTransactionSummary() {

  }

  public ServiceTransactionSummary(TransactionSummaryKey key, int successCount, int failureCount, int errorCount) {
    this.key = key;
    this.day = key.getRequestDate();
    this.successCount = successCount;
    this.failureCount = failureCount;
    this.errorCount = errorCount;
  }

  public TransactionSummaryKey getKey() {
    return key;
  }

  public void setKey(TransactionSummaryKey key) {
    this.key = key;
  }

  // Service, account, component and request date are all read from the key rather than stored
  // separately.
  public String getService() {
    return key.getService();
  }

  public String getAccountID() {
    return key.getAccountId();
  }

    public String getProcessedBy() {
        return key.getProcessedBy();
    }

    public Date getRequestDate() {
        return key.getRequestDate();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getDay() {
    return day;
  }

  public void setDay (Date day) {
    this.day = day;
  }

  // Adds to the running total; persistSummary calls these once per batch before writing the
  // summary back.
  public void incrementSuccessCount(int count) {
    successCount = successCount + count;
  }

  public void incrementFailureCount(int count) {
    failureCount = failureCount + count;
  }

  public void incrementErrorCount(int count) {
    errorCount = errorCount + count;
  }

  public int getSuccessCount() {
    return successCount;
  }

  public void setSuccessCount(int successCount) {
    this.successCount = successCount;
  }

  public int getFailureCount() {
    return failureCount;
  }

  public void setFailureCount(int failureCount) {
    this.failureCount = failureCount;
  }

  public int getErrorCount() {
    return errorCount;
  }

  public void setErrorCount(int errorCount) {
    this.errorCount = errorCount;
  }

}

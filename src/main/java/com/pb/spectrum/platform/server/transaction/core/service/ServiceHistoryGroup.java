/*
 * Groups service history by account id and service name, and serves as the sorted key of the
 * TreeMap in ServiceLoggingTransactionManagerImpl.listServiceHistory. Ordering, equality and hash
 * code all use both fields, account first.
 */
package com.pb.spectrum.platform.server.transaction.core.service;

class ServiceHistoryGroup implements Comparable<ServiceHistoryGroup> {
  private String accountID;
  private String service;

  ServiceHistoryGroup(String accountID, String service) {
    // Null inputs become empty strings, so compareTo and equals never see null fields, and a null
    // account sorts before any other account.
    this.accountID = accountID != null ? accountID : "";
    this.service = service != null ? service : "";
  }

  String getAccountID() {
    return accountID;
  }

  String getService() {
    return service;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    ServiceHistoryGroup serviceHistoryGroup = (ServiceHistoryGroup) o;

    if (accountID != null ? !accountID.equals(serviceHistoryGroup.accountID) : serviceHistoryGroup.accountID != null) {
      return false;
    }
    if (!service.equals(serviceHistoryGroup.service)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = (accountID != null ? accountID.hashCode() : 0);
    result = 31 * result + service.hashCode();
    return result;
  }

  @Override
  public int compareTo(ServiceHistoryGroup o) {
    // Orders by account id, then by service name; for example (A, X) sorts before (B, A).
    int accountCompare = accountID.compareTo(o.getAccountID());
    if (accountCompare == 0) {
      return service.compareTo(o.getService());
    } else {
      return accountCompare;
    }
  }
}

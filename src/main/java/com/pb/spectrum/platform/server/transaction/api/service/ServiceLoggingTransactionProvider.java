package com.pb.spectrum.platform.server.transaction.api.service;

import java.util.Date;
import java.util.List;

public interface ServiceLoggingTransactionProvider {

    /**
     * Counts the records of a service response; other events are ignored.
     */
    void handleEvent(Object event);

    /**
     * Removes the counts of every day on or before the given date.
     */
    void clear(Date date);

    void clear(ServiceHistorySummaryKey summaryKey);

    /**
     * @param startDate first day counted, or null for no bound
     * @param endDate last day counted, or null for no bound
     * @return the counts per account and service, sorted by account, then service
     */
    List<ServiceHistory> listServiceHistory(Date startDate, Date endDate) throws ServiceTransactionException;

    /**
     * @return the counts per service, account, processing component and day
     */
    List<ServiceHistorySummary> listServiceHistorySummary(Date startDate, Date endDate) throws ServiceTransactionException;
}

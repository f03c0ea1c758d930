/*
 * Feeds service log events to ServiceLoggingTransactionManagerImpl. It checks the daily summaries
 * kept per account, service and ProcessedBy component, the per-service history totals, the cases
 * that count nothing, and clearing. Each test instance has its own random account id, set on the
 * context of every request. The summaries and histories helpers filter by that id, so rows left by
 * other tests are ignored.
 */
package com.pb.spectrum.platform.server.transaction.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.config.api.service.ServiceLoggingConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.monitors.service.LogEvent;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceHistory;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceHistorySummary;
import com.pb.spectrum.platform.server.transaction.core.TransactionCoreTestSupport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class ServiceLoggingTest extends TransactionCoreTestSupport {
    private final ServiceLoggingTransactionManagerImpl serviceLogging =
            bean("serviceLoggingTransactionManager", ServiceLoggingTransactionManagerImpl.class);
    /**
     * JUnit makes a new instance for each test method, so every test counts under an account id of
     * its own.
     */
    private final String account = newId();

    @Test
    public void countsRecordsPerComponentAndStatusEachDay() throws Exception {
        // Arguments after the service come in ProcessedBy/Status pairs. For A, "Success", the
        // missing status and the later "s" make three successes and "fail" one failure; B's
        // "ERROR" and "unknown" together give one error and neither success nor failure.
        serviceLogging.handleEvent(event("Geocoder", "A", "Success", "A", "fail", "A", null, "B", "ERROR", "B", "unknown"));
        serviceLogging.handleEvent(event("Geocoder", "A", "s"));
        serviceLogging.handleEvent(event("Addresser", "A", "F"));

        Map<String, ServiceHistorySummary> summaries = summaries();
        // Three keys: Geocoder/A, Geocoder/B and Addresser/A, where "F" counts as Addresser's one
        // failure.
        assertEquals(3, summaries.size());
        ServiceHistorySummary geocoderA = summaries.get("Geocoder/A");
        assertEquals(3, geocoderA.getSuccessCount());
        assertEquals(1, geocoderA.getFailureCount());
        assertEquals(today(), geocoderA.getKey().getRequestDate());
        assertEquals(1, summaries.get("Geocoder/B").getErrorCount());
        assertEquals(0, summaries.get("Geocoder/B").getSuccessCount() + summaries.get("Geocoder/B").getFailureCount());

        // The history adds up all components of a service, so Geocoder shows 3 successes, 1
        // failure and 1 error; the checks rely on Addresser coming before Geocoder in the list.
        List<ServiceHistory> histories = histories();
        assertEquals("Addresser", histories.get(0).getService());
        assertEquals(1, histories.get(0).getFailureCount());
        assertEquals("Geocoder", histories.get(1).getService());
        assertEquals(3, histories.get(1).getSuccessCount());
        assertEquals(1, histories.get(1).getFailureCount());
        assertEquals(1, histories.get(1).getErrorCount());
    }

    @Test
    public void countsNothingForAnErrorResponseOrWhileDisabled() throws Exception {
        LogEvent failed = event("Geocoder", "A", "S");
        // A response flagged as an error is not counted at all, even though its record says S.
        failed.getResponse().setError(true);
        serviceLogging.handleEvent(failed);
        ServiceLoggingConfigurationProvider configuration =
                bean("serviceLoggingConfigurationProvider", ServiceLoggingConfigurationProvider.class);
        // The provider bean is shared by every test, so the finally block turns logging back on
        // even if handleEvent throws.
        configuration.setEnabled(false);
        try {
            serviceLogging.handleEvent(event("Geocoder", "A", "S"));
        } finally {
            configuration.setEnabled(true);
        }

        assertTrue(summaries().isEmpty());
    }

    @Test
    public void clearsOneSummaryOrEveryDayUpToADate() throws Exception {
        serviceLogging.handleEvent(event("Geocoder", "A", "S", "B", "S"));

        // Clearing one key removes only that row; the later event for B adds to B's existing
        // count, so it goes from 1 to 2.
        serviceLogging.clear(summaries().get("Geocoder/A").getKey());
        serviceLogging.handleEvent(event("Geocoder", "B", "S"));

        Map<String, ServiceHistorySummary> summaries = summaries();
        assertEquals(1, summaries.size());
        assertEquals(2, summaries.get("Geocoder/B").getSuccessCount());

        // Clearing with today's date removes every row left for today.
        serviceLogging.clear(today());
        assertTrue(summaries().isEmpty());
    }

    /**
     * Builds one DataMap record per ProcessedBy/Status pair; a null status leaves the Status field
     * out. An odd number of arguments makes the read at i + 1 throw
     * ArrayIndexOutOfBoundsException.
     */
    private LogEvent event(String service, String... processedByAndStatus) {
        ServiceRequest request = new ServiceRequest(service);
        request.setContext("account.id", account);
        ServiceResponse response = new ServiceResponse();
        for (int i = 0; i < processedByAndStatus.length; i += 2) {
            DataMap record = new DataMap();
            record.put("ProcessedBy", processedByAndStatus[i]);
            if (processedByAndStatus[i + 1] != null) {
                record.put("Status", processedByAndStatus[i + 1]);
            }
            response.addDataMap(record);
        }
        return new LogEvent(request, response);
    }

    /** This test's summaries by service and component. */
    private Map<String, ServiceHistorySummary> summaries() throws Exception {
        // Keys read "service/component", e.g. "Geocoder/A", and the TreeMap keeps them sorted.
        Map<String, ServiceHistorySummary> summaries = new TreeMap<>();
        for (ServiceHistorySummary summary : serviceLogging.listServiceHistorySummary(today(), today())) {
            if (account.equals(summary.getKey().getAccountId())) {
                summaries.put(summary.getKey().getService() + "/" + summary.getKey().getProcessedBy(), summary);
            }
        }
        return summaries;
    }

    private List<ServiceHistory> histories() throws Exception {
        List<ServiceHistory> histories = new ArrayList<>();
        for (ServiceHistory history : serviceLogging.listServiceHistory(null, null)) {
            if (account.equals(history.getAccountId())) {
                histories.add(history);
            }
        }
        return histories;
    }

    /**
     * Midnight at the start of today in the default time zone, which the summaries use as their
     * request date.
     */
    private static Date today() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}

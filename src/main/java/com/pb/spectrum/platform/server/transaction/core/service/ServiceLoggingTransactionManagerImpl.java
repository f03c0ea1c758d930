/*
 * Counts successful, failed and errored service records per day, stores the counts in
 * ServiceTransactionSummary entities, and reads them back as history. handleEvent receives events;
 * when logging is enabled, log groups the records of each non-error response by their ProcessedBy
 * value. It then merges each group's counts into the summary for that service, account, component
 * and day, through a write-through cache under a per-key lock. start must run before any event so
 * the entities and the cache exist, and clear and the list methods query summaries by type and
 * day.
 */
package com.pb.spectrum.platform.server.transaction.core.service;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheConfiguration;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.service.ServiceLoggingConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.monitors.service.LogEvent;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGatewayException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceHistory;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceHistorySummary;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceHistorySummaryKey;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceLoggingTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceTransactionException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.integration.annotation.Header;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.transaction.annotation.Transactional;

@ManagedResource(objectName = "com.pb.spectrum.platform.transaction:manager=ServiceLoggingTransactionManager", description = "Configuration for enabling/disabling service request event persistence")
public class ServiceLoggingTransactionManagerImpl implements ServiceLoggingTransactionProvider {

  private static Log log = LogFactory.getLog(ServiceLoggingTransactionProvider.class);


  /**
   * Keys read from each response DataMap: Status holds the outcome, and ProcessedBy names the
   * component the counts are grouped by.
   */
  private static final String STATUS_COLUMN = "Status";
  private static final String PROCESSED_BY_COLUMN = "ProcessedBy";
  /**
   * Type value stored on every summary; every query here filters on it.
   */
  public static final String TRANSACTION_TYPE = "TX";

  private EntityCacheFactory entityCacheFactory;
  private EntityManager entityManager;
  /**
   * Write-through cache of summaries keyed by TransactionSummaryKey; it is created in start, so it
   * is null until then.
   */
  private EntityCache<TransactionSummaryKey, ServiceTransactionSummary> entityCache;
  private ServiceLoggingConfigurationProvider serviceLoggingConfigProvider;

  public void setServiceLoggingConfigurationProvider(ServiceLoggingConfigurationProvider configProvider) {
    serviceLoggingConfigProvider = configProvider;
  }

  public void setEntityManager(EntityManager entityManager) {
    this.entityManager = entityManager;
  }

  public void setEntityCacheFactory(EntityCacheFactory entityCacheFactory) {
    this.entityCacheFactory = entityCacheFactory;
  }

  @SystemMethod
  public void start () {
    entityManager.registerEntity (ServiceTransaction.class);
    entityManager.registerEntity (ServiceTransactionSummary.class);
    EntityCacheConfiguration configuration = new EntityCacheConfiguration();
    // Write-through, so each put in persistSummary also reaches the stored entity.
    configuration.setWriteThrough(true);
    // The cache name is taken from the NodeEntity annotation name on ServiceTransactionSummary.
    String cacheName = ServiceTransactionSummary.class.getAnnotation (NodeEntity.class).name();
    entityCache = entityCacheFactory.getCache(cacheName, ServiceTransactionSummary.class, configuration);
  }

  public void handleEvent(Object event) {
    // Events other than LogEvent, and all events while logging is disabled, are ignored.
    if (serviceLoggingConfigProvider.isEnabled() && event instanceof LogEvent) {
      log ((LogEvent) event);
    }

  }

  protected void log (LogEvent event) {
    ServiceRequest request = event.getRequest ();
    ServiceResponse response = event.getResponse ();
    // A missing response or an error response records nothing; only completed responses are
    // counted.
    if (response != null && !ServiceGatewayException.isErrorMessage (response)) {
      Collection<ProcessedByStatistics> stats = computeStatistics(response.getDataMaps());
      // Truncates the current time to midnight in the default time zone, so all requests on one
      // day share one summary key.
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date());
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      Date requestDate = calendar.getTime();
      for (ProcessedByStatistics stat : stats) {
        persistSummary (request, requestDate, stat);
      }
    }
  }



  private void persistSummary(ServiceRequest request, Date requestDate, ProcessedByStatistics stat) {
    // Account id defaults to an empty string when the request context has none. Example: service
    // S, account a1, component C and today's date give one key, and every later batch with the
    // same four values adds to the same summary.
    TransactionSummaryKey key = new TransactionSummaryKey(request.getServiceName(), request.getContext("account.id", ""), stat.component, requestDate);
    // The key stays locked from lookup until the finally block, so concurrent events for the same
    // key cannot lose each other's increments.
    ServiceTransactionSummary summary = entityCache.lockAndGet(key);
    try {
      if (summary == null) {
        // The first batch for this key starts a summary at zero counts.
        summary = new ServiceTransactionSummary(key, 0, 0, 0);
      }
      summary.incrementSuccessCount(stat.successCount);
      summary.incrementFailureCount(stat.failureCount);
      summary.incrementErrorCount(stat.errorCount);
      // Writes the summary back; the unlock in finally runs even if the put throws.
      entityCache.put(summary);
    } finally {
      entityCache.unlock(key);
    }
  }


  private Collection<ProcessedByStatistics> computeStatistics (List<DataMap> dataMaps) {
    Map<String, ProcessedByStatistics> statsList = new HashMap<String, ProcessedByStatistics>();
    // Treats each DataMap as a raw Map so columns can be read by name.
    for (Map dataMap : (List<Map>) (List) dataMaps) {
      String processedBy = (String) dataMap.get (PROCESSED_BY_COLUMN);
      // Records without ProcessedBy are grouped under the empty component name.
      if (processedBy == null) {
        processedBy = "";
      }
      ProcessedByStatistics currentStat;
      if (statsList.containsKey (processedBy)) {
        currentStat = statsList.get (processedBy);
      } else {
        currentStat = new ProcessedByStatistics ();
        currentStat.component = processedBy;
        statsList.put (processedBy, currentStat);
      }
      // A missing or empty Status counts as success.
      char statusChar = 'S';
      String status = (String) dataMap.get (STATUS_COLUMN);
      if (status != null && status.length() > 0) {
        statusChar = status.charAt (0);
      }
      // Only the first character decides the outcome, ignoring case, so Success, fail and ERROR
      // each match. Any other leading character is counted nowhere, yet the component still gets
      // an entry and a summary update that adds zeros. Example: statuses S, f and missing under
      // component A give success 2 and failure 1.
      switch (statusChar) {
        case 'S':
        case 's':
          // Success
          currentStat.successCount++;
          break;
        case 'F':
        case 'f':
          // Failure
          currentStat.failureCount++;
          break;
        case 'E':
        case 'e':
          currentStat.errorCount++;
          break;
      }
    }
    // One entry per distinct ProcessedBy value; empty when the response has no data maps.
    return statsList.values();
  }

  /**
   * Mutable tally for one component within one response; computeStatistics writes its fields
   * directly.
   */
  class ProcessedByStatistics {
    public String component;
    public int successCount;
    public int failureCount;
    public int errorCount;
  }

  @Transactional
  public void clear(Date date) {
    // Selects TX summaries whose day is on or before the given date, inclusive.
    Select select = entityManager.createStatementBuilder ().select (ServiceTransactionSummary.class);
    select.where(StatementBuilder.and (
        StatementBuilder.eq ("type", StatementBuilder.bindMarker ()),
        StatementBuilder.lte ("day", StatementBuilder.bindMarker ())
    )).addParameter(TRANSACTION_TYPE).addParameter (date);

    // The query is closed by try-with-resources after iteration.
    try (Query<ServiceTransactionSummary> query = entityManager.createQuery (select)) {
      select.setMaxResults (-1);
      int rows = 0;
      for (ServiceTransactionSummary summary : query.execute ()) {
        // Each match is removed one at a time, by its key, while the results are iterated.
        entityManager.remove (ServiceTransactionSummary.class, summary.getKey ());
        rows++;
      }
      if (log.isDebugEnabled()) {
        log.debug(rows + " rows deleted from transaction summary table.");
      }
      // Removals bypass the cache, so it needs to be cleared manually.
      entityCache.clear();
    }
  }

  @Transactional
  public void clear(ServiceHistorySummaryKey summaryKey) {
    // Maps the public key fields onto TransactionSummaryKey in its constructor order: service,
    // account, component, date.
    TransactionSummaryKey key = new TransactionSummaryKey(summaryKey.getService(), summaryKey.getAccountId(), summaryKey.getProcessedBy(), summaryKey.getRequestDate());
    // After this single removal, every cached summary is dropped, not only this key's.
    entityManager.remove(ServiceTransactionSummary.class, key);
    // Removals bypass the cache, so it needs to be cleared manually.
    entityCache.clear();
  }

  /**
   * List service history for all account ids.
   *
   * @param startDate If non null, this start date will be used for filtering.
   * @param endDate If non null, this end date will be used for filtering.
   * @return List of service history for all account ids and given date range.
   * @throws ServiceTransactionException
   */
  public List<ServiceHistory> listServiceHistory(@Header(value = "startDate", required = false) Date startDate,
                                                 @Header(value = "endDate", required = false) Date endDate)
      throws ServiceTransactionException {

    // Sums every component and day in the range into one ServiceHistory per account and service.
    List<ServiceTransactionSummary> summaries = queryServiceTransactionSummary(startDate, endDate);
    // The TreeMap is ordered by ServiceHistoryGroup, so the result is sorted by account id, then
    // service.
    SortedMap<ServiceHistoryGroup, ServiceHistory> serviceHistories = new TreeMap<ServiceHistoryGroup, ServiceHistory>();
    for (ServiceTransactionSummary summary : summaries) {
      ServiceHistoryGroup historyGroup = new ServiceHistoryGroup(summary.getAccountID(), summary.getService());
      // Creates the history the first time a group is seen, and later summaries in that group add
      // to it. Example: two days with 3 and 4 successes for the same account and service give one
      // entry with 7 successes.
      if (!serviceHistories.containsKey(historyGroup)) {
        serviceHistories.put(historyGroup, new ServiceHistory(summary.getAccountID(), summary.getService()));
      }

      ServiceHistory history = serviceHistories.get(historyGroup);
      history.incrementSuccessCount(summary.getSuccessCount());
      history.incrementFailureCount(summary.getFailureCount());
      history.incrementErrorCount(summary.getErrorCount());
    }


    // Copies the values in sorted group order.
    return new ArrayList<ServiceHistory>(serviceHistories.values());
  }

  public List<ServiceHistorySummary> listServiceHistorySummary(@Header(value = "startDate", required = false) Date startDate,
                                                               @Header(value = "endDate", required = false) Date endDate)
      throws ServiceTransactionException {
    List<ServiceTransactionSummary> summaries = queryServiceTransactionSummary(startDate, endDate);
    List<ServiceHistorySummary> result = new ArrayList<ServiceHistorySummary>();
    // Returns one entry per stored summary, unmerged, each carrying its component and request
    // date.
    for (ServiceTransactionSummary summary : summaries) {
      ServiceHistorySummaryKey key = new ServiceHistorySummaryKey(summary.getService(), summary.getAccountID(),
                                                                  summary.getProcessedBy(), summary.getRequestDate());
      result.add(new ServiceHistorySummary(key, summary.getSuccessCount(), summary.getFailureCount(),
                                           summary.getErrorCount()));
    }
    return result;
  }

  /**
   * Builds an AND of the type filter and optional inclusive day bounds. Parameters are added in
   * the same order as the bind markers, so each value meets its own clause.
   */
  private List<ServiceTransactionSummary> queryServiceTransactionSummary(@Header(value = "startDate", required = false) Date startDate, @Header(value = "endDate", required = false) Date endDate) {
    Select select = entityManager.createStatementBuilder().select(ServiceTransactionSummary.class);
    List<Clause> clauses = new ArrayList<Clause>();
    List<Object> params = new ArrayList<Object>();
    clauses.add(StatementBuilder.eq("type", StatementBuilder.bindMarker()));
    params.add(TRANSACTION_TYPE);
    // A null start or end date leaves that side of the range open.
    if (startDate != null) {
      clauses.add(StatementBuilder.gte("day", StatementBuilder.bindMarker()));
      params.add(startDate);
    }
    if (endDate != null) {
      clauses.add(StatementBuilder.lte("day", StatementBuilder.bindMarker()));
      params.add(endDate);
    }
    select.where(StatementBuilder.and(clauses.toArray(new Clause[clauses.size()])));
    for (Object param : params) {
      select.addParameter(param);
    }
    select.setMaxResults(-1);
    try (Query<ServiceTransactionSummary> query = entityManager.createQuery(select)) {
      return query.execute().asList();
    }
  }
}

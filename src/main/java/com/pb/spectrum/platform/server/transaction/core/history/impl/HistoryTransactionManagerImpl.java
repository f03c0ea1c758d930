/*
 * Keeps execution history for jobs and process flows in a persistent entity cache keyed by item
 * id. Writes take the item's cache lock with lockAndGet, change the item, put it back and unlock
 * in a finally block. handleHistoryEvent sends each lifecycle event (create, start, progress,
 * finish, and activity start, complete and update) to a private method that changes that item.
 * Reads, listings and deletes check ACL permissions by item name and flow type. A cleanup method
 * marks an agent's unfinished items as failed under a named lock, and aggregate and list queries
 * go straight to the entity manager.
 */
package com.pb.spectrum.platform.server.transaction.core.history.impl;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.cache.PersistentEntityCache;
import com.pb.spectrum.api.persistence.AggregateResult;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.lock.LockFactory;
import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.persistence.sequencer.SequencerManager;
import com.pb.spectrum.platform.server.common.security.acl.domain.SpectrumPermission;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.history.HistoryTransactionException;
import com.pb.spectrum.platform.server.transaction.api.history.event.CompleteActivityHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.CreateHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.FinishHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.HistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.ProgressHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.StartActivityHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.StartHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.UpdateActivityHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.items.AgentItem;
import com.pb.spectrum.platform.server.transaction.api.history.items.StatusItem;
import com.pb.spectrum.platform.server.transaction.api.history.items.TypeItem;
import com.pb.spectrum.platform.server.transaction.api.history.items.UserItem;
import com.pb.spectrum.platform.server.transaction.api.history.types.FlowState;
import com.pb.spectrum.platform.server.transaction.api.history.types.FlowType;
import com.pb.spectrum.platform.server.transaction.api.processflow.ActivityStatus;
import com.pb.spectrum.platform.server.transaction.api.report.ReportDescriptor;
import com.pb.spectrum.platform.server.transaction.core.history.HistoryTransactionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.transaction.annotation.Transactional;

/**
 * All collaborators arrive through setters and are used without null checks, so each must be set
 * before any public method runs.
 */
public class HistoryTransactionManagerImpl implements HistoryTransactionManager {

    private static final Logger logger = LoggerFactory.getLogger(HistoryTransactionManagerImpl.class);

    /**
     * Lock name passed to lockFactory so that concurrent cleanupUncompletedHistoryItem calls run
     * one at a time.
     */
    private static final String HISTORY_TRANSACTION_MANAGER_CLEANUP_KEY = "historyTransactionManager.cleanupHistoryItems";

    private EntityManager entityManager;
    private SequencerManager sequencerManager;
    /**
     * Source of truth for items. Every change in this class happens between lockAndGet and unlock
     * on the same id, followed by a put.
     */
    private PersistentEntityCache<String, ExecutionHistoryItem> historyEntityCache;
    private HistoryItemManager historyItemManager;
    private LockFactory lockFactory;

    private AclConfigurationProvider aclConfigurationProvider;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void setSequencerManager(SequencerManager sequencerManager) {
        this.sequencerManager = sequencerManager;
    }

    public void setAclConfigurationProvider(AclConfigurationProvider aclConfigurationProvider) {
        this.aclConfigurationProvider = aclConfigurationProvider;
    }

    public void setHistoryEntityCache(PersistentEntityCache<String, ExecutionHistoryItem> historyEntityCache) {
        this.historyEntityCache = historyEntityCache;
    }

    public void setHistoryItemManager(HistoryItemManager historyItemManager) {
        this.historyItemManager = historyItemManager;
    }

    public void setLockFactory(LockFactory lockFactory) {
        this.lockFactory = lockFactory;
    }

    @SystemMethod
    public void start() {
        // Registers the entity and its itemID sequencer, which createExecutionHistoryItem later
        // draws from with incrementAndGet.
        entityManager.registerEntity(ExecutionHistoryItem.class);
        sequencerManager.registerSequencer(ExecutionHistoryItem.class, "itemID");

        logger.info("Started");
    }

    @Override
    public ExecutionHistoryItem handleHistoryEvent(final HistoryEvent historyEvent) throws HistoryTransactionException {

        // The item is locked before dispatch and unlocked in the finally block, even when a
        // handler throws. For a create event the fetched value is discarded and replaced by the
        // new item, which is built under this same lock. Every handler except updateActivityStatus
        // dereferences item, so the item must already be cached for those events.
        ExecutionHistoryItem item = historyEntityCache.lockAndGet(historyEvent.getItemId());
        try {

            if (historyEvent instanceof CreateHistoryEvent) {
                item = createHistoryItem((CreateHistoryEvent) historyEvent);
            }
            else if (historyEvent instanceof StartHistoryEvent) {
                startHistoryItem((StartHistoryEvent) historyEvent, item);
            }
            else if (historyEvent instanceof FinishHistoryEvent) {
                finishHistoryItem((FinishHistoryEvent) historyEvent, item);
            }
            else if (historyEvent instanceof ProgressHistoryEvent) {
                updateHistoryItem((ProgressHistoryEvent) historyEvent, item);
            }
            else if (historyEvent instanceof StartActivityHistoryEvent){
                addActivityStatus((StartActivityHistoryEvent) historyEvent, item);
            }
            else if (historyEvent instanceof CompleteActivityHistoryEvent){
                completeActivityStatus((CompleteActivityHistoryEvent) historyEvent, item);
            }
            else if (historyEvent instanceof UpdateActivityHistoryEvent){
                updateActivityStatus((UpdateActivityHistoryEvent) historyEvent, item);
            }
            else {
                // An event of any other subclass is rejected. The finally block still releases the
                // lock.
                throw new HistoryTransactionException("Undefined History Event");
            }

        }
        finally {
            historyEntityCache.unlock(historyEvent.getItemId());
        }

        // Returns the new item for a create event and the changed cached item otherwise. It can be
        // null when an update-activity event names an item that is not cached.
        return item;
    }


    private ExecutionHistoryItem createHistoryItem(CreateHistoryEvent historyEventCreate) throws HistoryTransactionException {

        try {
            // Any Throwable from the lookups, the sequencer or the cache is wrapped, so callers
            // only see HistoryTransactionException.
            return createExecutionHistoryItem(historyEventCreate.getItemId(), historyEventCreate.getItemName(),
                    historyEventCreate.getType(), historyEventCreate.getAgentRuntimeId());
        } catch (Throwable e) {
            throw new HistoryTransactionException(e);
        }
    }

    private void startHistoryItem(StartHistoryEvent startHistoryEvent, ExecutionHistoryItem item) throws HistoryTransactionException{

        // The event's state is turned into a StatusItem through historyItemManager before it is
        // stored.
        StatusItem status = historyItemManager.getStatusItem(startHistoryEvent.getItemState());

        item.setStatus(status);
        // Overwrites the start time that was set to the current clock when the item was created.
        item.setStarted(startHistoryEvent.getTimestamp());
        historyEntityCache.put(item);
    }

    private void finishHistoryItem(FinishHistoryEvent finishedHistoryEvent, ExecutionHistoryItem item) throws HistoryTransactionException{

        StatusItem status = historyItemManager.getStatusItem(finishedHistoryEvent.getItemState());

        item.setStatus(status);
        // The finish event's comments are appended, and the finish time comes from the event
        // rather than the server clock.
        item.addComments(finishedHistoryEvent.getComments());
        item.setFinished(finishedHistoryEvent.getTimestamp());
        historyEntityCache.put(item);
    }

    private void updateHistoryItem(ProgressHistoryEvent historyEvent, ExecutionHistoryItem item) throws HistoryTransactionException{
        // the records need to be differential
        item.setRecordsSucceeded(item.getRecordsSucceeded() + historyEvent.getRecordsSucceeded());
        // Each counter adds the event's delta to the stored total. For example, 100 stored
        // failures plus an event reporting 5 gives 105, so a caller sending cumulative totals
        // would count them twice.
        item.setRecordsFailed(item.getRecordsFailed() + historyEvent.getRecordsFailed());
        item.setRecordsMalformed(item.getRecordsMalformed() + historyEvent.getRecordsMalformed());
        item.setRecordsProcessed(item.getRecordsProcessed() + historyEvent.getRecordsProcessed());

        // Finished is moved forward on each progress event, so it holds the latest progress time
        // until a finish event sets the final one.
        item.setFinished(historyEvent.getTimestamp());
        historyEntityCache.put(item);
    }
    private void addActivityStatus(StartActivityHistoryEvent event, ExecutionHistoryItem item) {
        // The event's ActivityStatus is appended as is. Later complete and update events find it
        // by its activity id.
        item.addActivityStatus(event.getActivityStatus());
        historyEntityCache.put(item);
    }

    private void completeActivityStatus(CompleteActivityHistoryEvent event, ExecutionHistoryItem item){
        // Takes the first entry whose activity id equals the event's. equals is called on each
        // entry's id, so entries scanned before a match must have a non-null activity id.
        final Optional<ActivityStatus> activityStatus = item.getActivitiesStatus().stream().filter(a -> a.getActivityId().equals(event.getActivityId())).findFirst();

        // When no entry matches, nothing changes, but the item is still put back.
        if (activityStatus.isPresent()) {
            activityStatus.get().setFinished(event.getTimestamp());
            // Stores the value of the event's state, not the state object, along with the return
            // code and comment.
            activityStatus.get().setState(event.getItemState().getValue());
            activityStatus.get().setReturnCode(event.getReturnCode());
            activityStatus.get().setComment(event.getComment());
        }

        historyEntityCache.put(item);
    }

    /**
     * Provide a mechanism to update activity status based on history event
     */
    private void updateActivityStatus(UpdateActivityHistoryEvent event, ExecutionHistoryItem item) {
        // Returns without a put. This covers removeHistoryItem's follow-up event when the parent
        // item is no longer cached.
        if (item == null) {
            return;
        }
        final Optional<ActivityStatus> activityStatus;

        // Entries are matched by activity id when the event has one. Otherwise they are matched by
        // the stored child status id, and null ids are skipped there.
        if (event.getActivityId() != null) {
            activityStatus = item.getActivitiesStatus().stream().filter(a -> a.getActivityId().equals(event.getActivityId())).findFirst();
        }
        else {
            // look for the corresponding activity item by child item id, set its ActivityType and id
            activityStatus = item.getActivitiesStatus().stream().filter(a -> a.getActivityStatusId() != null && a.getActivityStatusId().equals(event.getChildId())).findFirst();
        }
        // In both cases the matched entry takes the event's activity type and child id. When the
        // match came from the child id, that id is rewritten with the same value.
        if (activityStatus.isPresent()) {
            activityStatus.get().setActivityType(event.getActivityType()); // both id and type are set
            activityStatus.get().setActivityStatusId(event.getChildId());
        }

        historyEntityCache.put(item);

    }
    
    @Override
    public void addComment(String itemId, String comment) throws HistoryTransactionException {

        // The item must already exist, because addComment is called on it without a null check.
        ExecutionHistoryItem item = historyEntityCache.lockAndGet(itemId);
        try {
            item.addComment(comment);
            historyEntityCache.put(item);
            logger.debug("addComment(): {} - {}", itemId, comment);
        }
        finally {
            historyEntityCache.unlock(itemId);
        }
    }

    public byte[] getSnapshot(String itemId) throws HistoryTransactionException {

        // Returns an empty array for any id, without reading the cache or taking a lock.
        return new byte[0];
    }

    @Override
    public void addParent(String itemId, String parentId) throws HistoryTransactionException {


        ExecutionHistoryItem item = historyEntityCache.lockAndGet(itemId);
        try {
            // Only the child is locked, and the parent is read without a lock. If the parent id is
            // not cached, the lookup yields null and the child's parent link is cleared, as in
            // removeParent.
            ExecutionHistoryItem parent = historyEntityCache.get(parentId);

            item.setParentExecutionHistoryItem(parent);

            historyEntityCache.put(item);

            logger.debug("addParent(): {} - {}", itemId, parentId);

        }
        finally {
            historyEntityCache.unlock(itemId);
        }
    }

    @Override
    public void removeParent(String itemId) throws HistoryTransactionException {

        ExecutionHistoryItem item = historyEntityCache.lockAndGet(itemId);
        try {
            item.setParentExecutionHistoryItem(null);
            historyEntityCache.put(item);

            logger.debug("removeParent(): {} - {}", itemId);
        }
        finally {
            historyEntityCache.unlock(itemId);
        }
    }

    @Override
    public void addResourceBundles(String itemId, Collection<ResourceBundle> bundles) throws HistoryTransactionException {

        ExecutionHistoryItem item = historyEntityCache.lockAndGet(itemId);

        try {
            // The item must exist. The bundles are added and then put back while the lock is still
            // held.
            item.addResourceBundles(bundles);
            historyEntityCache.put(item);

            logger.debug("addResourceBundles(): {} - {}", itemId, bundles);
        }
        finally {
            historyEntityCache.unlock(itemId);
        }
    }

    @Override
    public ExecutionHistoryItem getHistoryItem(String itemId) throws HistoryTransactionException {

        // Reads without a lock. Null is returned both for a missing item and for one the caller
        // may not see, so callers cannot tell the two apart.
        ExecutionHistoryItem item = historyEntityCache.get(itemId);

        if (item == null) return null;

        logger.debug("getHistoryItem: {}", itemId);

        // Process flows are visible with EXECUTE on Platform.ProcessFlow or READ on
        // Platform.ProcessFlow Status. Every other type is checked against Platform.Job and
        // Platform.Job Status. For example, a job user with only READ on the status resource fails
        // the first check, passes the second and gets the item.
        if (item.getType().getType() == FlowType.PROCESS_FLOW) {
            boolean hasPermission = aclConfigurationProvider.hasPermission(item.getName(),
                    "Platform.ProcessFlow", SpectrumPermission.EXECUTE.getMask());
            if (!hasPermission) {
                hasPermission = aclConfigurationProvider.hasPermission(item.getName(),
                        "Platform.ProcessFlow Status",
                        SpectrumPermission.READ.getMask());
                if (!hasPermission) {
                    return null;
                }
            }

        }
        else {
            boolean hasPermission = aclConfigurationProvider.hasPermission(item.getName(),
                    "Platform.Job", SpectrumPermission.EXECUTE.getMask());
            if (!hasPermission) {
                hasPermission = aclConfigurationProvider.hasPermission(item.getName(),
                        "Platform.Job Status",
                        SpectrumPermission.READ.getMask());
                if (!hasPermission) {
                    return null;
                }
            }
        }

        return item;
    }

    @Override
    public void addHistoryItemReport(final String itemId, final ReportDescriptor reportDescriptor) throws HistoryTransactionException {

        ExecutionHistoryItem item = historyEntityCache.lockAndGet(itemId);
        try {
            // The item must exist. The report descriptor is added under the item lock and put back
            // before unlocking.
            item.addReport(reportDescriptor);
            historyEntityCache.put(item);
        } finally {
            historyEntityCache.unlock(itemId);
        }

    }

    @Override
    public long getTotal(final AggregateSelect select) throws HistoryTransactionException {
        try {
            // The aggregate select must return at least one row with a column aliased total. The
            // first row's value is parsed through its string form, so a total of 42 comes back as
            // 42L. An empty result or a non-numeric value throws, and that exception is wrapped
            // like any other.
            final Query<AggregateResult> query = entityManager.createQuery(select);
            final ResultSet<AggregateResult> results = query.execute();
            final AggregateResult aggregateResult = results.asList().get(0);
            return Long.parseLong(aggregateResult.get("total").toString());
        }
        catch (final Exception e) {
            throw new HistoryTransactionException(e);
        }
    }

    @Override
    public void removeHistoryItem(String itemId) throws HistoryTransactionException {

        // A missing item returns silently. DELETE is checked on the status resource only for the
        // PROCESS_FLOW and JOB types, and items of any other type are removed without a check.
        // AccessDeniedException is unchecked, so it passes through unwrapped after the finally
        // block unlocks.
        ExecutionHistoryItem item = historyEntityCache.lockAndGet(itemId);
        try {
            if (item == null) return;
            if (item.getType().getType() == FlowType.PROCESS_FLOW) {
                boolean hasPermission = aclConfigurationProvider.hasPermission(item.getName(),
                        "Platform.ProcessFlow Status", SpectrumPermission.DELETE.getMask());
                if (!hasPermission) {
                    throw new AccessDeniedException("No rights to delete history item " + item.getName());
                }
            } else if (item.getType().getType() == FlowType.JOB) {
                boolean hasPermission = aclConfigurationProvider.hasPermission(item.getName(),
                        "Platform.Job Status", SpectrumPermission.DELETE.getMask());
                if (!hasPermission) {
                    throw new AccessDeniedException("No rights to delete history item " + item.getName());
                }
            }

            historyEntityCache.remove(item.getId());
        }
        finally {
            historyEntityCache.unlock(itemId);
        }

        // clean history flow item from process flow
        if (item.getParentExecutionHistoryItem() != null) {
            // Runs after the child's lock is released, so two item locks are never held together.
            // It builds an update event keyed on the parent's id, with the removed item's id as
            // its last argument. handleHistoryEvent then locks the parent while its matching
            // activity entry is rewritten.
            final UpdateActivityHistoryEvent historyEvent = new UpdateActivityHistoryEvent(item.getParentExecutionHistoryItem().getId(), null, null, itemId);
            handleHistoryEvent(historyEvent);
        }
    }

    @Override
    @Transactional
    public List<String> cleanupUncompletedHistoryItem(String type, String agentRuntimeId) throws HistoryTransactionException {
        // lock this key
        Lock lock = lockFactory.createLock(HISTORY_TRANSACTION_MANAGER_CLEANUP_KEY);
        // Released in the finally block, whether the query, the persisting or the wrapping throws.
        lock.lock();

        try {
            // Selects the given type's items on the given agent whose status is still in one of
            // the running, ready, reporting or paused states.
            Select statement = entityManager.createStatementBuilder().select(ExecutionHistoryItem.class)
                    .where(StatementBuilder.and(
                            StatementBuilder.eq("type.type", type),
                            StatementBuilder.eq("agentRuntimeId.name", agentRuntimeId),
                            StatementBuilder.in("status.state", new Object[]{FlowState.RUNNING.getValue(),
                                    FlowState.READY.getValue(), FlowState.REPORTING.getValue(), FlowState.PAUSED.toString()})));
            statement.setMaxResults(-1);

            final Query<ExecutionHistoryItem> query = entityManager.createQuery(statement);
            final ResultSet<ExecutionHistoryItem> results = query.execute();

            final List<ExecutionHistoryItem> items = results.asList();
            final List<String> itemIds = new ArrayList<>();
            if (items.size() > 0) {
                List<String> comments = new ArrayList<>();

                // One FAILED status object is fetched once and shared by every item that is
                // marked.
                StatusItem statusItem = historyItemManager.getStatusItem(FlowState.FAILED);
                for (ExecutionHistoryItem item : items) {
                    item.setStatus(statusItem);
                    item.addComments(comments);
                    // Persists through the entity manager directly, not through
                    // historyEntityCache, inside the method's transaction.
                    entityManager.persist(item);
                    itemIds.add(item.getId());
                }
            }
            if (items.size() > 0) {
                logger.warn("Found " + items.size() + " unfinished " + type + "(s) " + "- status updated to " + FlowState.FAILED.getValue() + ".");
            }

            // Ids of the items marked failed. The list is empty when nothing was unfinished.
            return itemIds;
        } catch (Exception e) {
            throw new HistoryTransactionException(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Set<ExecutionHistoryItem> listHistoryItems(final Select select) throws HistoryTransactionException {
        logger.trace("listHistoryItems Query={}", select);

        try
        {
            // LinkedHashSet keeps the query's order and drops items that
            // ExecutionHistoryItem.equals treats as duplicates.
            Set<ExecutionHistoryItem> uniqueItems = new LinkedHashSet<>();

            final Query<ExecutionHistoryItem> query = entityManager.createQuery(select);
            final ResultSet<ExecutionHistoryItem> results = query.execute();
            List<ExecutionHistoryItem> historyItems = results.asList();

            uniqueItems.addAll(historyItems.stream()
                    .filter(item -> {
                        // Applies the same visibility rule as getHistoryItem. Items the caller may
                        // not see are dropped instead of causing an error.
                        if (item.getType().getType() == FlowType.PROCESS_FLOW) {
                            return (aclConfigurationProvider.hasPermission(item.getName(), "Platform.ProcessFlow", SpectrumPermission.EXECUTE.getMask())
                                    || aclConfigurationProvider.hasPermission(item.getName(), "Platform.ProcessFlow Status", SpectrumPermission.READ.getMask()));
                        }
                        else {
                            return aclConfigurationProvider.hasPermission(item.getName(), "Platform.Job", SpectrumPermission.EXECUTE.getMask())
                                    || aclConfigurationProvider.hasPermission(item.getName(), "Platform.Job Status", SpectrumPermission.READ.getMask());
                        }
                    })
                    .collect(Collectors.toList()));
            return uniqueItems;
        }
        catch (final Exception e) {
            throw new HistoryTransactionException(e);
        }
    }

    /**
     * Called only from createHistoryItem, while handleHistoryEvent holds the cache lock on itemId.
     * The status starts as READY, and the user comes from the current security context. itemID is
     * a sequence number kept apart from the string id. The counters start at zero so that progress
     * deltas add from a known base. The start time is set to now until a start event replaces it.
     */
    @Transactional
    private ExecutionHistoryItem createExecutionHistoryItem(String itemId, String itemName, FlowType type, String agentRuntimeId) throws Exception {

        StatusItem status = historyItemManager.getStatusItem(FlowState.READY);

        UserItem user = historyItemManager.getUserItem(SecurityHelper.getLoggedInUsername());

        AgentItem agentId = historyItemManager.getAgentItem(agentRuntimeId);

        TypeItem typeItem = historyItemManager.getTypeItem(type);

        ExecutionHistoryItem item = new ExecutionHistoryItem(itemId);

        item.setItemID(sequencerManager.incrementAndGet(ExecutionHistoryItem.class, "itemID"));
        item.setRecordsSucceeded(0L);
        item.setRecordsFailed(0L);
        item.setRecordsMalformed(0L);
        item.setRecordsProcessed(0L);
        item.setStatus(status);
        item.setStarted(new Date(System.currentTimeMillis()));
        item.setUser(user);
        item.setType(typeItem);
        item.setAgentRuntimeId(agentId);
        item.setName(itemName);

        historyEntityCache.put(item);

        logger.debug("createExecutionHistoryItem(): {}", itemName);

        return item;
    }



}

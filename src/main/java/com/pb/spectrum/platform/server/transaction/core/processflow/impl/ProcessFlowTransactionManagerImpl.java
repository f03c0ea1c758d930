/*
 * Records the lifecycle of process flows by turning creation calls, flow events and activity
 * events into history events for the history provider, and converting the history items it returns
 * into ProcessFlowStatus objects. Creating a flow also stores the definition XML as a
 * ProcessFlowSnapshot and creates an ACL entry. The list methods then filter results by READ
 * permission on the "Platform.ProcessFlow Status" type. Callers must set the three dependencies
 * through their setters before start() registers the snapshot entity and that ACL type. Failures
 * from the history provider and the entity manager are rethrown wrapped in
 * ProcessFlowTransactionException.
 */
package com.pb.spectrum.platform.server.transaction.core.processflow.impl;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityStartedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowStartedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowStoppedEvent;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.history.HistoryTransactionException;
import com.pb.spectrum.platform.server.transaction.api.history.HistoryTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.history.event.CompleteActivityHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.CreateHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.FinishHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.HistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.StartActivityHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.StartHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.UpdateActivityHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.types.FlowState;
import com.pb.spectrum.platform.server.transaction.api.history.types.FlowType;
import com.pb.spectrum.platform.server.transaction.api.processflow.ActivityStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowSnapshot;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionException;
import com.pb.spectrum.platform.server.transaction.core.history.impl.HistoryItemUtils;
import com.pb.spectrum.platform.server.transaction.core.processflow.ProcessFlowTransactionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.integration.annotation.Header;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.transaction.annotation.Transactional;

public class ProcessFlowTransactionManagerImpl implements ProcessFlowTransactionManager {
    private static final Log log = LogFactory.getLog(ProcessFlowTransactionManagerImpl.class);

    /**
     * Activity type recorded when a job is linked to an activity in addJobActivityStatus.
     */
    private static final String JOB_ACTIVITY_TYPE = "Job";

    /**
     * Injected dependencies, all null until their setters run. Every operation below dereferences
     * at least one of them, so start() or any other call made before injection fails with a
     * NullPointerException.
     */
    private AclConfigurationProvider aclConfigurationProvider;
    private EntityManager entityManager;
    private HistoryTransactionProvider historyTransactionProvider;


    public void setAclConfigurationProvider(AclConfigurationProvider provider) {
        this.aclConfigurationProvider = provider;
    }


    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    
    public void setHistoryTransactionProvider(HistoryTransactionProvider historyTransactionProvider) {
        this.historyTransactionProvider = historyTransactionProvider;
    }


    /**
     * Must run before snapshots are persisted or ACL entries are created, since it registers the
     * ProcessFlowSnapshot entity and the ACL type those steps use.
     */
    public void start() throws Exception {
        entityManager.registerEntity(ProcessFlowSnapshot.class);
        aclConfigurationProvider.registerType("Platform.ProcessFlow Status", 9, true);
        log.info("Started");
    }

    public void stop() {
        log.info("Stopped");
    }

    /**
     * The header names bind the message headers to the parameters, and the message body arrives as
     * definitionXML. The process number of the new status is returned, not the status.
     */
    public int createProcessFlow(@Header("processId") String processId,
                                 @Header("processFlowName") String processFlowName,
                                 @Header("agentRuntimeId") String agentRuntimeId,
                                 String definitionXML) throws ProcessFlowTransactionException {
        try {
            ProcessFlowStatus status =
                    createProcessFlowStatus(processId, processFlowName, agentRuntimeId, definitionXML);
            return status.getProcessNum();
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Error creating process flow", ex);
            }
            throw new ProcessFlowTransactionException(ex);
        }
    }

    /**
     * The order of steps matters. The history item is created first so its converted status can be
     * returned, then the snapshot is keyed by the same processId so getSnapshot and
     * removeProcessFlowStatus can find it.
     */
    @Transactional
    private ProcessFlowStatus createProcessFlowStatus(String processId,
                                                      String processFlowName,
                                                      String agentRuntimeId,
                                                      String definitionXML)
            throws ProcessFlowTransactionException {
        ExecutionHistoryItem historyItem;
        try {
            historyItem = historyTransactionProvider.handleHistoryEvent(
                    new CreateHistoryEvent(processId, FlowType.PROCESS_FLOW, processFlowName, agentRuntimeId, definitionXML));
        } catch (HistoryTransactionException ex) {
            throw new ProcessFlowTransactionException(ex);
        }
        ProcessFlowStatus status = HistoryItemUtils.convertToProcessFlow(historyItem);

        // Persist the snapshot to the database

        ProcessFlowSnapshot snapshot =
                new ProcessFlowSnapshot(processId, definitionXML.getBytes());

        entityManager.persist(snapshot);
        // The ACL entry is keyed by the flow name, while the list filters check
        // filterObject.processFlowId.
        aclConfigurationProvider.createAce("Platform.ProcessFlow Status", processFlowName);
        return status;
    }

    /**
     * Spring Security's PostFilter removes each returned status the caller lacks READ permission
     * on, after the method returns. The result can therefore be shorter than what the history
     * provider matched.
     */
    @PostFilter("hasPermission(filterObject.processFlowId, 'Platform.ProcessFlow Status', 'READ')")
    public List<ProcessFlowStatus> listProcessFlowStatus(Select select)
            throws ProcessFlowTransactionException {
        try {
            // Items come back as a Set, so the list follows the set's iteration order. Each item
            // becomes one ProcessFlowStatus before filtering.
            Set<ExecutionHistoryItem> list = historyTransactionProvider.listHistoryItems(select);
            List<ProcessFlowStatus> processFlows = new ArrayList<>();
            list.forEach(historyItem -> processFlows.add(HistoryItemUtils.convertToProcessFlow(historyItem)));
            return processFlows;

        } catch (HistoryTransactionException ex) {
            throw new ProcessFlowTransactionException(ex);
        }
    }

    @PostFilter("hasPermission(filterObject.processFlowId, 'Platform.ProcessFlow Status', 'READ')")
    public List<ProcessFlowStatus> listProcessFlowStatusByPage(Select select, long start, long count) throws ProcessFlowTransactionException {
        // The (int) casts keep only the low 32 bits, so a start or count above Integer.MAX_VALUE
        // wraps to a different number.
        select.setSkipResults((int) start);
        select.setMaxResults((int) count);
        return listProcessFlowStatus(select);
    }

    /**
     * The total comes straight from the history provider without any permission filter. It can
     * exceed the number of entries the list methods return for the same criteria.
     */
    public long getProcessFlowStatusCount(AggregateSelect select) throws ProcessFlowTransactionException {
        try {
            return historyTransactionProvider.getTotal(select);
        } catch (HistoryTransactionException ex) {
            throw new ProcessFlowTransactionException(ex);
        }
    }

    /**
     * A null from loadProcessFlowStatus is reported as a ProcessFlowTransactionException naming
     * the id. Runtime exceptions are logged at debug level and rethrown unchanged.
     */
    public ProcessFlowStatus getProcessFlowStatus(String processId) throws ProcessFlowTransactionException {

        try {
            ProcessFlowStatus status = loadProcessFlowStatus(processId);
            if (status == null) {
                throw new ProcessFlowTransactionException("Process Flow status for ID=" + processId + " does not exist");
            }
            return status;
        } catch (RuntimeException ex) {
            if (log.isDebugEnabled()) {
                log.debug("Error occurred retrieving status for process flow " + processId, ex);
            }
            throw ex;
        }
    }


    /**
     * The history item is removed before the snapshot. AccessDeniedException is rethrown as is so
     * security denials reach the caller unwrapped, while every other failure is wrapped.
     */
    @Transactional
    @Override
    public void removeProcessFlowStatus(String processId) throws ProcessFlowTransactionException {
        try {
            historyTransactionProvider.removeHistoryItem(processId);
            entityManager.remove(ProcessFlowSnapshot.class, processId);
        } catch (HistoryTransactionException e) {
            throw new ProcessFlowTransactionException(e);
        } catch (AccessDeniedException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ProcessFlowTransactionException(ex);
        }
    }

    /**
     * Returns the raw definition bytes stored at creation, or null when no snapshot exists for
     * processId.
     */
    public byte[] getSnapshot(String processId) throws ProcessFlowTransactionException {
        try {
            ProcessFlowSnapshot snapshot =
                    entityManager.find(ProcessFlowSnapshot.class, processId);

            return ((snapshot != null) ? snapshot.getContents() : null);
        } catch (Exception ex) {
            throw new ProcessFlowTransactionException(ex);
        }
    }

    /**
     * Delegates to the history provider, passing the PROCESS_FLOW type value so only process flow
     * items tied to this agent runtime are cleaned up.
     */
    @Transactional
    public void cleanupProcessFlows(String agentRuntimeId)
            throws ProcessFlowTransactionException {
        try {
            historyTransactionProvider.cleanupUncompletedHistoryItem(FlowType.PROCESS_FLOW.getValue(), agentRuntimeId);
        } catch (HistoryTransactionException e) {
            throw new ProcessFlowTransactionException(e);
        }
    }

    public void activityStateChanged(ActivityEvent event) throws ProcessFlowTransactionException {
        handleActivityStateChanged(event);
    }

    /**
     * Only started and completed activity events are handled. Any other ActivityEvent throws
     * IllegalArgumentException, which is unchecked and not wrapped.
     */
    private void handleActivityStateChanged(ActivityEvent event) throws ProcessFlowTransactionException {

        if (event instanceof ActivityStartedEvent) {
            try {
                ActivityStartedEvent startedEvent = (ActivityStartedEvent) event;
                // Builds the activity record from the event: process id, start timestamp, state as
                // text, activity id and label.
                ActivityStatus activityStatus = new ActivityStatus();

                activityStatus.setProcessId(startedEvent.getProcessId());
                activityStatus.setStarted(startedEvent.getTimestamp());
                activityStatus.setState(startedEvent.getState().toString());
                activityStatus.setActivityId(event.getActivityId());
                activityStatus.setLabel(startedEvent.getLabel());


                // The history provider returns the updated flow item, which is converted so the
                // flow's current status can be attached to the activity.
                ProcessFlowStatus status = HistoryItemUtils.convertToProcessFlow(
                        historyTransactionProvider.handleHistoryEvent(
                                new StartActivityHistoryEvent(event.getProcessId(), activityStatus)));

                // Both the flow status and the activity status are registered on the event's
                // activity info, so code holding that activity can look them up by interface type.
                event.getActivityInfo().registerInterface(ProcessFlowStatus.class, status);
                event.getActivityInfo().registerInterface(ActivityStatus.class, activityStatus);
            } catch (HistoryTransactionException ex) {
                throw new ProcessFlowTransactionException(ex);
            }

        } else if (event instanceof ActivityCompletedEvent) {
            try {
                ActivityCompletedEvent completedEvent = (ActivityCompletedEvent) event;

                // The event state is mapped through its string form into a FlowState. The
                // completion time, return code and message are passed along with the activity id
                // so the history provider can close that activity.
                historyTransactionProvider.handleHistoryEvent(
                        new CompleteActivityHistoryEvent(completedEvent.getProcessId(),
                                                         completedEvent.getActivityId(),
                                                         FlowState.getValueOf(completedEvent.getState().toString()),
                                                         completedEvent.getTimestamp(),
                                                         completedEvent.getReturnCode(),
                                                         completedEvent.getMessage()));
            } catch (HistoryTransactionException ex) {
                throw new ProcessFlowTransactionException(ex);
            }
        } else {
            throw new IllegalArgumentException("Unknown activity event type: " + event);
        }
    }

    public void processFlowStateChanged(ProcessFlowEvent event) throws ProcessFlowTransactionException {
        handleProcessFlowStateChanged(event);
    }

    /**
     * Each supported event type is first mapped to one HistoryEvent, then sent in a single call.
     * An unknown type throws IllegalArgumentException before the history provider is touched.
     */
    private void handleProcessFlowStateChanged(ProcessFlowEvent event)
            throws ProcessFlowTransactionException {

        HistoryEvent historyEvent;
        if (event instanceof ProcessFlowStartedEvent) {
            ProcessFlowStartedEvent startedEvent = (ProcessFlowStartedEvent) event;
            // Started flows record only the state and start timestamp.
            historyEvent = new StartHistoryEvent(startedEvent.getProcessId(),
                                                 FlowState.getValueOf(startedEvent.getState().toString()),
                                                 startedEvent.getTimestamp());
        } else if (event instanceof ProcessFlowStoppedEvent) {
            ProcessFlowStoppedEvent stoppedEvent = (ProcessFlowStoppedEvent) event;
            List<String> comments = new ArrayList<>();
            // A stopped flow's message becomes its single comment after trimming. For example, "
            // cancelled \n" is stored as "cancelled", and a null message leaves the comment list
            // empty.
            String msg = ((stoppedEvent.getMessage() != null) ? stoppedEvent.getMessage().trim() : null);
            if (stoppedEvent.getMessage() != null) {
                comments.add(msg);
            }
            historyEvent = new FinishHistoryEvent(event.getProcessId(),
                                                  FlowState.getValueOf(event.getState().toString()),
                                                  comments,
                                                  event.getTimestamp());
        } else if (event instanceof ProcessFlowCompletedEvent) {
            // Completed flows finish with an empty comment list, so any message on the event is
            // not stored.
            historyEvent = new FinishHistoryEvent(event.getProcessId(),
                                                  FlowState.getValueOf(event.getState().toString()),
                                                  new ArrayList<String>(),
                                                  event.getTimestamp());
        } else {
            throw new IllegalArgumentException("Unknown process flow event type: " + event);
        }

        try {
            historyTransactionProvider.handleHistoryEvent(historyEvent);
        } catch (HistoryTransactionException ex) {
            throw new ProcessFlowTransactionException(ex);
        }
    }

    /**
     * The processId comes from the message header and the comment from the body. Both are passed
     * to the history provider as they are.
     */
    public void addComment(@Header("processId") String processId, String comment)
            throws ProcessFlowTransactionException {
        try {
            historyTransactionProvider.addComment(processId, comment);
        } catch (HistoryTransactionException ex) {
            throw new ProcessFlowTransactionException(ex);
        }
    }


    /**
     * Links jobId to the given activity of the flow, tagged with the "Job" activity type.
     */
    public void addJobActivityStatus(String processId, String activityID, String jobId)
            throws ProcessFlowTransactionException {

        try {
            UpdateActivityHistoryEvent historyEvent =
                    new UpdateActivityHistoryEvent(processId, activityID, JOB_ACTIVITY_TYPE, jobId);
            historyTransactionProvider.handleHistoryEvent(historyEvent);
        } catch (HistoryTransactionException ex) {
            throw new ProcessFlowTransactionException(ex);
        }
    }

    @Override
    public void removeJobActivityStatus(String processId, String jobId)
            throws ProcessFlowTransactionException {

        try {
            // Passes null for the activity id and type and keeps only the job id. How the history
            // provider treats this update decides what is removed.
            UpdateActivityHistoryEvent historyEvent =
                    new UpdateActivityHistoryEvent(processId, null, null, jobId);
            historyTransactionProvider.handleHistoryEvent(historyEvent);
        } catch (HistoryTransactionException ex) {
            throw new ProcessFlowTransactionException(ex);
        }
    }

    /**
     * Converts the history item for processId. getProcessFlowStatus treats a null result as a
     * missing flow.
     */
    private ProcessFlowStatus loadProcessFlowStatus(String processId) throws ProcessFlowTransactionException {
        try {
            return HistoryItemUtils.convertToProcessFlow(historyTransactionProvider.getHistoryItem(processId));
        } catch (HistoryTransactionException ex) {
            throw new ProcessFlowTransactionException(ex);
        }
    }
}

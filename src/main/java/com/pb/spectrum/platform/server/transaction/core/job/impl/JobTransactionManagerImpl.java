/*
 * Keeps job records for the server by passing most job state to the execution history provider,
 * while itself owning the job definition snapshots, the per-job access control entries and the
 * links to reports, resource bundles and parent process flows. Collaborators come in through
 * setters and must all be set before start(), which registers the snapshot entity, the job ACL
 * type and this object as a cluster membership listener. A job's life runs through createJob, then
 * progress, comment, report and bundle calls keyed by the job id header, then updateJobStatus,
 * which sends a JobCompleted event once the state is dead. Removal goes either through removeJob
 * or through removeJobWithoutLock, where a DeleteOperation chooses how much is deleted, and a
 * departing cluster member triggers cleanup of that agent's unfinished jobs. History failures and
 * most other failures surface as JobTransactionException.
 */
package com.pb.spectrum.platform.server.transaction.core.job.impl;

import com.pb.spectrum.api.messages.JobCompleted;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;
import com.pb.spectrum.platform.server.common.cluster.ClusterManager;
import com.pb.spectrum.platform.server.common.cluster.ClusterMember;
import com.pb.spectrum.platform.server.common.cluster.ClusterMembershipListener;
import com.pb.spectrum.platform.server.common.security.acl.memory.AclMetadata;
import com.pb.spectrum.platform.server.common.security.acl.memory.AclMetadataOverride;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.DataflowStatistics;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundleTransactionException;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.history.HistoryTransactionException;
import com.pb.spectrum.platform.server.transaction.api.history.HistoryTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.history.event.CreateHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.FinishHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.event.ProgressHistoryEvent;
import com.pb.spectrum.platform.server.transaction.api.history.types.FlowState;
import com.pb.spectrum.platform.server.transaction.api.history.types.FlowType;
import com.pb.spectrum.platform.server.transaction.api.job.JobReport;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.report.Report;
import com.pb.spectrum.platform.server.transaction.api.report.ReportContents;
import com.pb.spectrum.platform.server.transaction.api.report.ReportDescriptor;
import com.pb.spectrum.platform.server.transaction.api.report.ReportRegistration;
import com.pb.spectrum.platform.server.transaction.core.bundle.ResourceBundleTransactionManager;
import com.pb.spectrum.platform.server.transaction.core.history.impl.HistoryItemUtils;
import com.pb.spectrum.platform.server.transaction.core.job.JobTransactionManager;
import com.pb.spectrum.platform.server.transaction.core.report.ReportTransactionManager;
import com.pb.spectrum.platform.server.transaction.core.util.EventDispatcher;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.annotation.Header;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.transaction.annotation.Transactional;

/**
 * Also acts as a ClusterMembershipListener so it can react when a server node leaves the cluster.
 */
public class JobTransactionManagerImpl implements JobTransactionManager, ClusterMembershipListener {
    private static final Logger logger = LoggerFactory.getLogger(JobTransactionManagerImpl.class);
    /**
     * Collaborators injected through the setters below; start() and every job method dereference
     * them without null checks.
     */
    private EntityManager entityManager;
    private ClusterManager clusterManager;

    private ReportTransactionManager reportTransactionManager;
    private ResourceBundleTransactionManager resourceBundleTransactionManager;
    private AclConfigurationProvider aclConfigurationProvider;
    private EventDispatcher eventDispatcher;
    private ProcessFlowTransactionProvider processFlowTransactionProvider;
    private HistoryTransactionProvider historyTransactionProvider;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void setClusterManager(ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

    public void setReportTransactionManager(ReportTransactionManager transManager) {
        this.reportTransactionManager = transManager;
    }

    public void setResourceBundleTransactionManager(ResourceBundleTransactionManager resourceBundleTransactionManager) {
        this.resourceBundleTransactionManager = resourceBundleTransactionManager;
    }
    
    public void setAclConfigurationProvider(AclConfigurationProvider provider) {
        this.aclConfigurationProvider = provider;
    }
    
    public void setEventDispatcher(EventDispatcher dispatcher) {
        this.eventDispatcher = dispatcher;
    }
    
    public void setProcessFlowTransactionProvider(ProcessFlowTransactionProvider processFlowTransactionProvider) {
        this.processFlowTransactionProvider = processFlowTransactionProvider;
    }
    
    public void setHistoryTransactionProvider(HistoryTransactionProvider historyTransactionProvider) {
        this.historyTransactionProvider = historyTransactionProvider;
    }

    @Override
    @SystemMethod
    public void start() {
        // The JobSnapshot entity has to be registered before createJob persists snapshots or the
        // delete paths remove them.
        this.entityManager.registerEntity(JobSnapshot.class);
        // Registers the ACL type whose name is also used by createAce, deleteAce, the ACL delete
        // statements and the READ checks on listJobs and getJobsByPage.
        this.aclConfigurationProvider.registerType("Platform.Job Status", 9, true);

        // From here on the cluster manager calls memberAdded and memberRemoved on this instance.
        this.clusterManager.register(this);

        logger.info("Started");
    }


    @Override
    public void stop() {
        // Undoes the listener registration from start(), so no job cleanup runs for members that
        // leave after shutdown.
        this.clusterManager.unregister(this);
        logger.info("Stopped");
    }

    @Override
    @ManagedOperation(description = "Remove the Job with the given Job ID")
    @ManagedOperationParameter(name = "id", description = "Job ID")
    public void removeJob(String jobId) throws JobTransactionException {
        logger.trace("removeJob id={}", jobId);
        try {
            // The history item goes first; if that fails, reports, bundles, snapshot and ACE are
            // left untouched.
            historyTransactionProvider.removeHistoryItem(jobId);
            deleteJob(jobId);
        } catch (HistoryTransactionException exception) {
            throw new JobTransactionException(exception);
        } catch (AccessDeniedException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new JobTransactionException(exception);
        }
    }

    @Override
    public void removeJobWithoutLock(JobStatus job, DeleteOperation operation) throws JobTransactionException {
        logger.trace("removeJobWithoutLock id={}", job.getId());
        // The parent process flow id is captured before deletion so the flow's link to this job
        // can still be cleaned up afterwards.
        String processFlowID = null;
        try {
            if (job.getParentProcessFlow() != null) {
                processFlowID = job.getParentProcessFlow().getId();
            }
            deleteJobWithoutLoad(job, operation);
        } catch (AccessDeniedException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new JobTransactionException(exception);
        }

        // Cleanup runs outside the try block, so its own JobTransactionException is not wrapped a
        // second time. It happens only for a full delete, since that is the only case where the
        // history item is removed.
        if (DeleteOperation.ALL == operation) {
            cleanUpProcessFlowConnection(processFlowID, job.getId());
        }
    }

    @SystemMethod
    @Transactional
    public List<String> cleanupJobs(AgentRuntimeIdentifier agentRuntimeIdentifier) throws JobTransactionException {
        try {
            return historyTransactionProvider.cleanupUncompletedHistoryItem(FlowType.JOB.getValue(), agentRuntimeIdentifier.toString());
        } catch (HistoryTransactionException exception) {
            throw new JobTransactionException(exception);
        }
    }

    @Override
    public byte[] getJobSnapshot(String jobId) throws JobTransactionException {
        // The snapshot is looked up only when the history yields a job for this id.
        JobStatus job = loadJob(jobId);

        if (job != null) {
            JobSnapshot jobSnapshot = entityManager.find(JobSnapshot.class, jobId);
            // Null when no snapshot row exists; otherwise the stored bytes of the job definition
            // XML.
            return jobSnapshot != null ? jobSnapshot.getContents() : null;
        }

        return null;
    }

    @Override
    public JobStatus getJob(String jobId) throws JobTransactionException {
        logger.trace("getJob jobId={}", jobId);
        return loadJob(jobId);
    }

    @Override
    @PostFilter("hasPermission(filterObject.name, 'Platform.Job Status', 'READ')")
    public Set<JobStatus> listJobs(Select select) throws JobTransactionException {
        logger.trace("findJobs Query={}", select);
        try {
            Set<ExecutionHistoryItem> list = historyTransactionProvider.listHistoryItems(select);
            // A LinkedHashSet keeps the history provider's order and drops jobs that compare
            // equal.
            Set<JobStatus> uniqueJobs = new LinkedHashSet<>();
            list.forEach(historyItem -> {
                uniqueJobs.add(HistoryItemUtils.convertToJob(historyItem));
            });
            return uniqueJobs;
        } catch (HistoryTransactionException exception) {
            throw new JobTransactionException(exception);
        }
    }

    @Override
    @PostFilter("hasPermission(filterObject.name, 'Platform.Job Status', 'READ')")
    public Set<JobStatus> getJobsByPage(Select select, long start, long count) throws JobTransactionException {
        logger.trace("getJobsByPage Query={}", select);
        // The mutated select is reused by listJobs, so the caller's Select keeps these skip and
        // max settings afterwards.
        select.setSkipResults((int) start);
        select.setMaxResults((int) count);
        return listJobs(select);
    }

    @Override
    public long getTotal(AggregateSelect select) throws JobTransactionException {
        logger.trace("getTotal Query={}", select);
        try {
            // Counts history items directly; this count is not reduced by the READ permission
            // filter the list methods apply.
            return historyTransactionProvider.getTotal(select);
        } catch (HistoryTransactionException exception) {
            throw new JobTransactionException(exception);
        }
    }
    
    @Override
    public Collection<String> listJobsWithBundleType(String... bundleTypes) throws JobTransactionException {
        try {
            Collection<ResourceBundle> bundles = resourceBundleTransactionManager.listResourceBundlesWithType(bundleTypes);
            Set<String> jobIds = new HashSet<>();
            for (ResourceBundle bundle : bundles) {
                jobIds.add(bundle.getJobId());
            }
            return jobIds;
        } catch (ResourceBundleTransactionException exception) {
            throw new JobTransactionException(exception);
        }
    }
    
    /**
     * Handles progress messages whose values come from message headers, passing the three record
     * counters to the history as a progress event.
     */
    public void updateJobProgress(@Header("jobId") String jobId, @Header("recordsSucceeded") long recordsSucceeded, 
            @Header("recordsFailed") long recordsFailed, @Header("recordsMalformed") long recordsMalformed) throws JobTransactionException {
        logger.debug("updateJobProgress({}, {}, {}, {})", jobId, recordsSucceeded, recordsFailed, recordsMalformed);
        try {
            historyTransactionProvider.handleHistoryEvent(new ProgressHistoryEvent(jobId, recordsSucceeded, recordsFailed, recordsMalformed));
        } catch (HistoryTransactionException exception) {
            throw new JobTransactionException(exception);
        }
        
    }
    
    @Override
    public void updateStatistics(DataflowStatistics statistics) {
        // Statistics are only logged at debug level and stored nowhere.
        logger.debug(statistics.toString());
    }
    
    @Override
    public void updateJobStatus(@Header("jobId") String jobId, @Header("jobState") String jobState, List<String> comments) throws JobTransactionException {
        logger.debug("updateJobStatus({}, {}, {})", jobId, jobState, comments);
        ExecutionHistoryItem item;
        try {
            // The same state string is parsed twice: once as a FlowState for the history event,
            // and below as a DataflowProcessState to decide whether the job is finished.
            item = historyTransactionProvider.handleHistoryEvent(new FinishHistoryEvent(jobId, FlowState.getValueOf(jobState), comments));
        } catch (HistoryTransactionException exception) {
            throw new JobTransactionException(exception);
        }
        
        // If dead send job completed message
        if (item != null) {
            DataflowProcessState state = DataflowProcessState.valueOf(jobState);
            if (state.isDead()) {
                // The returned history item already holds the finish state and comments, so the
                // event carries the updated job.
                JobStatus job = HistoryItemUtils.convertToJob(item);
                this.eventDispatcher.dispatch(this.convert(job));
            }
        }
    }

    @Override
    public void addComment(@Header("jobId") String jobId, String comment) throws JobTransactionException {
        logger.debug("addComment(): {} - {}", jobId, comment);
        try {
            historyTransactionProvider.addComment(jobId, comment);
        } catch (HistoryTransactionException exception) {
            throw new JobTransactionException(exception);
        }
    }

    @Override
    public void addProcessFlow(@Header("jobId") String jobId, ProcessFlowStatus processFlow) throws JobTransactionException {
        try {
            historyTransactionProvider.addParent(jobId, processFlow.getId());
        } catch (HistoryTransactionException exception) {
            throw new JobTransactionException(exception);
        }
    }
    
    @Override
    public void removeProcessFlow(@Header("jobId") String jobId) throws JobTransactionException {
        try {
            // Only the history parent link is cleared here; the process flow's own activity record
            // for the job is left as it is.
            historyTransactionProvider.removeParent(jobId);
        } catch (HistoryTransactionException exception) {
            throw new JobTransactionException(exception);
        }
    }

    @Override
    public void registerJobReport(@Header("jobId") String jobId, JobReport jobReport) throws JobTransactionException {
        try {
            ReportRegistration registration = jobReport.getReportRegistration();
            ReportConfiguration reportConfig = jobReport.getReportConfiguration();
    
            // The source name is "Job" followed by the id with no separator, so job id 42 gives
            // "Job42".
            registration.setSource("Job" + jobId);
    
            Report report = null;
            // Failures while registering or attaching the report do not fail the call. The
            // exception message is added to the job as a comment instead.
            try {
                report = reportTransactionManager.registerReport(jobId, registration, reportConfig);
                ReportDescriptor reportDescriptor = new ReportDescriptor(report.getId(), report.getName(), report.getOutputFormat());
                historyTransactionProvider.addHistoryItemReport(jobId, reportDescriptor);
            } catch (Exception exception) {
                logger.debug("Exception while registering the report", exception);
                addComment(jobId, exception.getMessage());
            }
    
            // The logged report is null when registration failed above.
            logger.debug("Adding Report\n  {}\nto job\n  {}", report, jobId);
        } catch (Throwable exception) {
            throw new JobTransactionException(exception);
        }
    }
    
    @Override
    public URL getResourceBundleLocation(@Header("resourceBundleId") String resourceBundleId, @Header("locationName") String locationName) throws JobTransactionException {
        try {
            ResourceBundle bundle = resourceBundleTransactionManager.getResourceBundle(resourceBundleId);
            if (bundle == null) {
                // Unknown bundle ids and unknown location names throw IllegalArgumentException,
                // which the catch below does not cover, so it reaches the caller unwrapped.
                throw new IllegalArgumentException("Unknown resource bundle id=" + resourceBundleId);
            }
    
            String urlString = bundle.getUrlMap().get(locationName);
            if (urlString == null) {
                throw new IllegalArgumentException("Unknown location [" + locationName + "] for resource bundle id=" + resourceBundleId);
            }
    
            return new URL(urlString);
        } catch (MalformedURLException | ResourceBundleTransactionException exception) {
            throw new JobTransactionException(exception);
        }
    }
    
    @Override
    public void registerResourceBundles(@Header("jobId") String jobId, Set<ResourceBundle> bundles) throws JobTransactionException {
        try {
            // Bundles are stored by the bundle manager before they are linked to the history item.
            // If storing fails, the history is not touched.
            this.resourceBundleTransactionManager.registerResourceBundles(jobId, bundles);
            addResourceBundles(jobId, bundles);
        } catch (ResourceBundleTransactionException exception) {
            throw new JobTransactionException(exception);
        }
    }
    
    /**
     * Attaches the already registered bundles to the job's history item so later loads of the job
     * list them.
     */
    private void addResourceBundles(String jobId, Collection<ResourceBundle> resourceBundles) throws JobTransactionException {
        logger.debug("addResourceBundles(): {} - {}", jobId, resourceBundles);
        try {
            historyTransactionProvider.addResourceBundles(jobId, resourceBundles);
        } catch (HistoryTransactionException exception) {
            throw new JobTransactionException(exception);
        }
    }
    
    @Override
    public int createJob(@Header("jobId") String jobId, @Header("jobName") String jobName, @Header("agentRuntimeId") String agentRuntimeId, String jobDefinitionXML) throws JobTransactionException {
        logger.debug("createJob(): {}, {}, {}", jobId, jobName, agentRuntimeId);
        try {
            return createJobStatus(jobId, jobName, agentRuntimeId, jobDefinitionXML);
        } catch (Throwable exception) {
            throw new JobTransactionException(exception);
        }
    }
       
    /**
     * Records the job creation in the history, stores the job definition snapshot and creates
     * the access control entry for the given job name.
     * @param jobName - Name of the job
     * @return the job number
     */
    @Transactional
    private int createJobStatus(String jobId, String jobName, String agentRuntimeId, String jobDefinitionXML) throws Exception {
        // The create event makes the history item and assigns the job number; the rest of the job
        // status is derived from that item.
        ExecutionHistoryItem historyItem = historyTransactionProvider.handleHistoryEvent(new CreateHistoryEvent(jobId, FlowType.JOB, jobName, agentRuntimeId, jobDefinitionXML));
        JobStatus job = HistoryItemUtils.convertToJob(historyItem);
        
        // Stores the definition XML bytes in the platform default charset under the job id;
        // getJobSnapshot returns them unchanged.
        entityManager.persist(new JobSnapshot(jobId, jobDefinitionXML.getBytes()));

        // The ACE is keyed by the job name, matching the name-based READ check on listJobs and
        // getJobsByPage.
        aclConfigurationProvider.createAce("Platform.Job Status", jobName);
        logger.debug("createJob(): {}", job);
        return job.getNum();
    }
    
    private JobStatus loadJob(String jobId) throws JobTransactionException {
        try {
            // Converts whatever the history returns for this id; the getJob and getJobSnapshot
            // callers rely on this conversion for the unknown-id case.
            return HistoryItemUtils.convertToJob(historyTransactionProvider.getHistoryItem(jobId));
        } catch (HistoryTransactionException exception) {
            throw new JobTransactionException(exception);
        }
    }
    
    private void cleanUpProcessFlowConnection(String processFlowId, String jobId) throws JobTransactionException {
        try {
            // A job with no parent flow needs no cleanup.
            if (processFlowId == null) {
                return;
            }

            // Removes the flow's record of this job's activity so the flow no longer refers to a
            // deleted job.
            processFlowTransactionProvider.removeJobActivityStatus(processFlowId, jobId);
        } catch (Throwable exception) {
            throw new JobTransactionException(exception);
        }
    }
    
    @Transactional
    private void deleteJob(String jobId) throws JobTransactionException {
        try {
            reportTransactionManager.removeReports(jobId);
            resourceBundleTransactionManager.removeResourceBundles(jobId);
            entityManager.remove(JobSnapshot.class, jobId);
            aclConfigurationProvider.deleteAce("Platform.Job Status", jobId);
        } catch (Throwable exception) {
            throw new JobTransactionException(exception);
        }
    }

    @Transactional
    private void deleteJobWithoutLoad(JobStatus job, DeleteOperation operation) throws JobTransactionException {
        try {
            if (DeleteOperation.ALL == operation) {
                // remove the history item
                historyTransactionProvider.removeHistoryItem(job.getId());
                
                // delete all the job output data
                for (ReportDescriptor report : job.getReports()) {
                    // Report rows and their contents share the report id, so both are removed by
                    // the id from the job's descriptor.
                    entityManager.remove(Report.class, report.getId());
                    entityManager.remove(ReportContents.class, report.getId());
                }
                resourceBundleTransactionManager.removeResourceBundles(job.getId());
            }

            // The snapshot is removed for every operation, not only for ALL.
            entityManager.remove(JobSnapshot.class, job.getId());
            if (DeleteOperation.ALL == operation) {
                // ACL rows are deleted by a query on the composite id (job id plus the job status
                // type) rather than through the ACL provider. Override rows go first, then the
                // base metadata rows.
                Delete delete = entityManager.createStatementBuilder()
                        .delete(AclMetadataOverride.class)
                        .where(StatementBuilder.and(
                                StatementBuilder.eq("id.id", job.getId()),
                                StatementBuilder.eq("id.type", "Platform.Job Status")));

                entityManager.remove(delete);

                delete = entityManager.createStatementBuilder()
                        .delete(AclMetadata.class)
                        .where(StatementBuilder.and(
                                StatementBuilder.eq("id.id", job.getId()),
                                StatementBuilder.eq("id.type", "Platform.Job Status")));

                entityManager.remove(delete);
            }
        } catch (Throwable exception) {
            throw new JobTransactionException(exception);
        }
    }

    @Override
    public void memberAdded(ClusterMember clusterMember) {
    }

    @Override
    public void memberRemoved(ClusterMember clusterMember) {
        try {
            // Rebuilds the agent identifier from the member's host, port and version; its string
            // form must match the agent runtime id stored when that agent's jobs were created.
            AgentRuntimeIdentifier agentRuntimeIdentifier = new AgentRuntimeIdentifier(clusterMember.getHostname(), clusterMember.getPort(), clusterMember.getVersion());
            cleanupJobs(agentRuntimeIdentifier);
        } catch (JobTransactionException e) {
            // Cleanup failures are only logged, so the cluster manager's notification never
            // receives an exception from this listener.
            logger.error("Exception while cleaning up jobs from removed member: " + clusterMember, e);
        }
    }

    /**
     * Copies the job's identity, timing, status, comments, record counters and user onto the
     * completion message. Reports, bundles and the parent flow are not carried over.
     */
    private JobCompleted convert(JobStatus job) {
        JobCompleted completed = new JobCompleted();
        
        completed.setId(job.getId());
        completed.setJobNum(job.getNum());
        completed.setName(job.getName());
        completed.setStarted(job.getStarted());
        completed.setFinished(job.getFinished());
        completed.setStatus(job.getStatus());
        completed.setComments(job.getComments());
        completed.setRecordsFailed(job.getRecordsFailed());
        completed.setRecordsMalformed(job.getRecordsMalformed());
        completed.setRecordsSucceeded(job.getRecordsSucceeded());
        completed.setUser(job.getUser());
        
        return completed;
        
    }
}

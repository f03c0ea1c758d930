/*
 * Schedules and runs a cluster-locked purge of job and process-flow execution history older than a
 * retention period, optionally exporting each purged batch to spreadsheets that are then zipped.
 * Settings are exposed as JMX attributes and persisted, and changing the purge flag or cron
 * expression schedules or removes the archive task through init and the scheduler. start() must
 * run first because it obtains the Hazelcast locks that init and purge use. A purge run computes a
 * cutoff, sets the shared directory field, deletes process flows and then jobs in batches, and
 * finally zips the directory.
 */
package com.pb.spectrum.platform.server.transaction.core.archive.impl;

import com.g1.cdq.util.FileUtil;
import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.Timespan;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.config.core.distributed.DistributedMethod;
import com.pb.spectrum.platform.server.runtime.api.scheduling.SchedulerProvider;
import com.pb.spectrum.platform.server.runtime.api.scheduling.TaskSchedule;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.processflow.ActivityStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowSnapshot;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionException;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;
import com.pb.spectrum.platform.server.transaction.core.archive.ArchiveTransactionManager;
import com.pb.spectrum.platform.server.transaction.core.history.impl.HistoryItemUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.transaction.annotation.Transactional;

@ManagedResource(objectName = "com.pb.spectrum.platform.config:manager=ArchiveTransactionManager", description = "Archive Transaction Manager")
@PersistentManager(persistName = "archiveTransactionManager")
public class ArchiveTransactionManagerImpl implements ArchiveTransactionManager {
	private static final Log log = LogFactory.getLog(ArchiveTransactionManagerImpl.class);

	/**
	 * Values reported through getArchiveStatus: RUNNING while purge holds the lock, WAITING
	 * otherwise.
	 */
	private static final String RUNNING = "Running";
	private static final String WAITING = "Waiting";

	private EntityManager entityManager;

	private JobTransactionProvider jobTransactionProvider;
	private ProcessFlowTransactionProvider processFlowTransactionProvider;
	private SchedulerProvider schedulerManager;

	private GeneralTask transactionArchiveTask;
	private HazelcastInstance hazelcastInstance;

	// save params

	private boolean archiveEnabled = false;
	private boolean purgeEnabled = false;
	/**
	 * Retention passed as the first field of a Timespan that purge subtracts from the current date
	 * to get the cutoff.
	 */
	private int archiveRetain = 45;
	private String archiveDirectory = "../app/repository/store/archive";
	/**
	 * Cron schedule for the archive task; the default fires at midnight every Sunday.
	 */
	private String cronExpression = "0 0 0 ? * SUN";
	/**
	 * ALL removes the stored status as well as the snapshot; any other operation keeps the status
	 * rows, which changes how the batch loops page through results.
	 */
	private JobTransactionProvider.DeleteOperation purgeOperation = JobTransactionProvider.DeleteOperation.ALL;

	// other params

	private String archiveStatus = WAITING;
	/**
	 * Maximum number of history rows fetched and processed per query.
	 */
	private int batchSize = 2000;
	/**
	 * Output directory for the current purge run, set in purge and read by archiveJobStatus and
	 * archiveProcessFlowStatus.
	 */
	private String directory;
	/**
	 * Both locks stay null until start() runs.
	 */
	private ILock initLock;
	private ILock purgeLock;

	@ManagedAttribute(description = "Determine if Transaction Archive is Enabled")
	@PersistentAttribute
	public boolean getArchiveEnabled() {
		return archiveEnabled;
	}

	@ManagedAttribute(description = "Set value of Transaction Archive Enabled flag")
	@PersistentAttribute
	@DistributedMethod
	public void setArchiveEnabled(boolean archiveEnabled) {
		this.archiveEnabled = archiveEnabled;
	}

	@ManagedAttribute(description = "Determine if Transaction Purge is Enabled")
	@PersistentAttribute
	public boolean getPurgeEnabled() {
		return purgeEnabled;
	}

	@ManagedAttribute(description = "Set value of Transaction Purge Enabled flag")
	@PersistentAttribute
	@DistributedMethod
	public void setPurgeEnabled(boolean purgeEnabled) {
		// Off to on stores the flag and schedules the task; any false value stores it and deletes
		// the task, logging rather than throwing on failure; true when already true changes
		// nothing.
		if (!this.purgeEnabled && purgeEnabled) {
			this.purgeEnabled = purgeEnabled;

			init();
		}
		else if (!purgeEnabled) {
			this.purgeEnabled = purgeEnabled;

			try {
				schedulerManager.deleteTask(transactionArchiveTask);
			}
			catch (Exception e) {
				log.error("Error to delete transaction archive task " + e.getMessage());
			}
		}
	}

	@ManagedAttribute(description = "Determine value of Transaction Archive Retain")
	@PersistentAttribute
	public int getArchiveRetain() {
		return archiveRetain;
	}

	@ManagedAttribute(description = "Set value of Transaction Archive Retain")
	@PersistentAttribute
	@DistributedMethod
	public void setArchiveRetain(int archiveRetain) {
		this.archiveRetain = archiveRetain;
	}

	@ManagedAttribute(description = "Determine value of Transaction Archive Directory")
	@PersistentAttribute
	public String getArchiveDirectory() {
		return archiveDirectory;
	}

	@ManagedAttribute(description = "Set value of Transaction Archive Directory")
	@PersistentAttribute
	@DistributedMethod
	public void setArchiveDirectory(String archiveDirectory) {
		this.archiveDirectory = archiveDirectory;
	}

	@ManagedAttribute(description = "Determine value of Transaction Cron Expression")
	@PersistentAttribute
	public String getCronExpression() {
		return cronExpression;
	}

	@ManagedAttribute(description = "Set value of Transaction Archive Cron Expression")
	@PersistentAttribute
	@DistributedMethod
	public void setCronExpression(String cronExpression) {
		// Rescheduling happens only while purge is enabled and the expression actually changed;
		// otherwise the new value is just stored for the next init.
		if (purgeEnabled && !this.cronExpression.equals(cronExpression)) {
			this.cronExpression = cronExpression;

			init();
		}
		else {
			this.cronExpression = cronExpression;
		}
	}

	@ManagedAttribute(description = "Purge Operation (ALL, SNAPSHOT)")
	@PersistentAttribute
	public String getPurgeOperation() {
		return purgeOperation.toString();
	}

	@ManagedAttribute(description = "Purge Operation (ALL, SNAPSHOT)")
	@PersistentAttribute
	@DistributedMethod
	public void setPurgeOperation(String purgeType) {
		// valueOf throws for an unknown name or a null, and both cases fall back to ALL.
		try {
			purgeOperation = JobTransactionProvider.DeleteOperation.valueOf(purgeType);
		}
		catch (Exception e) {
			log.error("Incorrect purge type " + purgeType + " reset to default ALL");

			purgeOperation = JobTransactionProvider.DeleteOperation.ALL;
		}
	}

	@ManagedAttribute(description = "Current Transaction Archive Status")
	public String getArchiveStatus() {
		return archiveStatus;
	}

	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public void setJobTransactionProvider(JobTransactionProvider jobTransactionProvider) {
		this.jobTransactionProvider = jobTransactionProvider;
	}

	public void setProcessFlowTransactionProvider(ProcessFlowTransactionProvider processFlowTransactionProvider) {
		this.processFlowTransactionProvider = processFlowTransactionProvider;
	}

	public void setSchedulerManager(SchedulerProvider schedulerManager) {
		this.schedulerManager = schedulerManager;
	}

	public void setTransactionArchiveTask(GeneralTask transactionArchiveTask) {
		this.transactionArchiveTask = transactionArchiveTask;
	}

	public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
		this.hazelcastInstance = hazelcastInstance;
	}

	/**
	 * Must run before any setter that calls init, and before purge, since those dereference the
	 * locks obtained here.
	 */
	public void start() {
		initLock = hazelcastInstance.getLock("transactionarchive.initlock");
		purgeLock = hazelcastInstance.getLock("transactionarchive.purgelock");

		if (getPurgeEnabled()) {
			init();
		}
	}

	private void init() {
		// The cluster-wide lock serialises task registration across members sharing the Hazelcast
		// instance, and finally releases it even when scheduling fails.
		initLock.lock();

		try {
			ScheduleCondition condition = new ScheduleCondition();
			condition.setCronExpression(this.cronExpression);

			TaskSchedule taskSchedule = new TaskSchedule(transactionArchiveTask, condition, true);
			schedulerManager.addTask(taskSchedule);
		}
		catch (ScheduleException e) {
			log.error("Error to initialize transaction archive " + e.getMessage());
		}
		finally {
			initLock.unlock();
		}
	}

	@Override
	@Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Create", exceptionConvertsToError = true, objectId = "Archive", objectType = "ArchiveTransaction")
	public void archive() throws Exception {
		// Does nothing while purge is disabled, so an already scheduled task that fires after
		// purge was turned off has no effect.
		if (purgeEnabled) {
			purge();
		}
	}

	@ManagedOperation(description = "Run Transactions History Purge/Archive")
	@Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Create", exceptionConvertsToError = true, objectId = "Purge", objectType = "ArchiveTransaction")
	public void purge() throws Exception {
		// The lock is taken before the try block so that finally never unlocks a lock it does not
		// hold; a second caller on any member blocks here until the first run ends.
		purgeLock.lock();

		archiveStatus = RUNNING;

		try {
			Date startDate = new Date();
			// Cutoff equals now minus archiveRetain; history items whose started time is on or
			// before it are deleted.
			startDate = startDate.minus(new Timespan(archiveRetain, 0, 0, 0.0));

			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			DateFormat directoryFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			// The formatted cutoff is used only for the log message; the purge itself uses the
			// millisecond value.
			String date = dateFormat.format(new java.util.Date(startDate.getTimeInMilliSeconds()));
			// Each run gets a fresh subdirectory named from the current time, so successive runs
			// do not overwrite each other's export.
			directory = archiveDirectory + File.separator + directoryFormat.format(new java.util.Date());

			log.info("Purge/archive execution history on or before: " + date);

			long start = System.currentTimeMillis();

			purgeHistory(startDate.getTimeInMilliSeconds());

			// Zipping happens only after both process flows and jobs were exported, and the
			// unzipped directory is removed afterwards, leaving just the .zip file.
			if (archiveEnabled) {
				String zipFileName = directory + ".zip";

				TransactionHistoryExporter.zipDir(zipFileName, directory);
				FileUtil.deleteDirectory(new File(directory));
			}

			// Elapsed time in whole seconds by integer division, so 2500 ms logs as 2.
			long total = (System.currentTimeMillis() - start) / 1000;

			log.info("Purged execution history (" + total + "s)");
		}
		finally {
			purgeLock.unlock();

			archiveStatus = WAITING;
		}
	}

	private void purgeHistory(Long date) throws Exception {
		// Process flows are purged before jobs, and every exception is logged and rethrown, so a
		// failure in process flows means no jobs are purged in that run.
		try {
			purgeProcessFlows(date);
			purgeJobs(date);
		}
		catch (JobTransactionException e) {
			log.error("Error to purge Job Transaction history " + e.getMessage());
			throw e;
		}
		catch (ProcessFlowTransactionException e) {
			log.error("Error to purge Process Flow Transaction history " + e.getMessage());
			throw e;
		}
		catch (Exception e) {
			log.error("Error to purge transaction history " + e.getMessage());
			throw e;
		}
	}

	private void purgeProcessFlows(Long date) throws ProcessFlowTransactionException {
		Select select = entityManager.createStatementBuilder().select(ExecutionHistoryItem.class);
		select.where(StatementBuilder.and(StatementBuilder.eq("type.type", "processflow"),
				StatementBuilder.lte("started", date)));
		select.setMaxResults(batchSize);

		int result;
		int next = 0;

		// With ALL, each batch deletes the rows it read, so the same query returns the next rows.
		// Otherwise the rows remain, and the skip offset grows by the batch size: 5000 matches
		// give batches of 2000, 2000 and 1000, and then an empty read at offset 5000 ends the
		// loop.
		do {
			// if deleting snapshot only then offset results each time
			result = purgeProcessFlowsBatch(select);

			if (purgeOperation != JobTransactionProvider.DeleteOperation.ALL && result > 0) {
				next += result;
				select.setSkipResults(next);
			}
		}
		while (result > 0);
	}

	@Transactional
	private int purgeProcessFlowsBatch(Select select) throws ProcessFlowTransactionException {
		// get list of process flows to delete

		Query<ExecutionHistoryItem> query = entityManager.createQuery(select);
		List<ExecutionHistoryItem> listItems = query.execute().asList();
		int result = listItems.size();

		// An empty read returns before the export, so a batch never writes an empty spreadsheet.
		if (result == 0) {
			return result;
		}

		List<ProcessFlowStatus> list = new ArrayList<ProcessFlowStatus>();
		listItems.forEach(i -> list.add(HistoryItemUtils.convertToProcessFlow(i)));

		// The export runs before any deletion, so a failed export throws before this batch loses
		// any data.
		if (archiveEnabled) {
			archiveProcessFlowStatus(list);
		}

		for (ProcessFlowStatus flowStatus : list) {
			// delete process flow snapshot
			entityManager.remove(ProcessFlowSnapshot.class, flowStatus.getId());

			// if operation is all then also remove the process flow status
			if (purgeOperation == JobTransactionProvider.DeleteOperation.ALL) {
				processFlowTransactionProvider.removeProcessFlowStatus(flowStatus.getId());
			}
		}

		list.clear();

		return result;
	}

	/**
	 * Same paging as purgeProcessFlows, filtered on job history items.
	 */
	private void purgeJobs(Long date) throws JobTransactionException {
		Select select = entityManager.createStatementBuilder().select(ExecutionHistoryItem.class);
		select.where(StatementBuilder.and(StatementBuilder.eq("type.type", "job"),
				StatementBuilder.lte("started", date)));
		select.setMaxResults(batchSize);

		int result;
		int next = 0;

		do {
			// if deleting snapshot only then offset results each time
			result = purgeJobsBatch(select);

			if (purgeOperation != JobTransactionProvider.DeleteOperation.ALL && result > 0) {
				next += result;
				select.setSkipResults(next);
			}
		}
		while (result > 0);
	}

	/**
	 * Job counterpart of purgeProcessFlowsBatch; each job's deletion, including whether only the
	 * snapshot goes, is delegated to the job provider with the configured purgeOperation.
	 */
	private int purgeJobsBatch(Select select) throws JobTransactionException {
		// get list of jobs to delete

		Query<ExecutionHistoryItem> query = entityManager.createQuery(select);
		List<ExecutionHistoryItem> listItems = query.execute().asList();
		int result = listItems.size();

		if (result == 0) {
			return result;
		}

		List<JobStatus> list = new ArrayList<JobStatus>();
		listItems.forEach(i -> list.add(HistoryItemUtils.convertToJob(i)));

		if (archiveEnabled) {
			archiveJobStatus(list);
		}

		for (JobStatus jobStatus : list) {
			// remove job according to the purge operation
			jobTransactionProvider.removeJobWithoutLock(jobStatus, purgeOperation);
		}

		list.clear();

		return result;
	}

	/**
	 * Flattens each job status into a TransactionHistoryItem that carries its record counts and
	 * report count, writes them under the "Job" label in the current run directory, and wraps any
	 * failure as JobTransactionException so purgeHistory logs it as a job error.
	 */
	private void archiveJobStatus(List<JobStatus> list) throws JobTransactionException {
		try {
			List<TransactionHistoryItem> listTransactionHistoryItems = new ArrayList<TransactionHistoryItem>();

			for (JobStatus status : list) {
				listTransactionHistoryItems.add(new TransactionHistoryItem(status.getId(), status.getNum(), status.getName(),
						status.getUser(), "job", status.getStarted(), status.getFinished(), status.getStatus(),
						status.getRecordsProcessed(), status.getRecordsSucceeded(), status.getRecordsFailed(),
						status.getRecordsMalformed(), status.getComments(), status.getReports().size()));
			}

			TransactionHistoryExporter exporter = new TransactionHistoryExporter(directory);
			exporter.createReportXLS(listTransactionHistoryItems, "Job");
		}
		catch (Exception e) {
			throw new JobTransactionException(e);
		}
	}

	private void archiveProcessFlowStatus(List<ProcessFlowStatus> list) throws ProcessFlowTransactionException {
		try {
			List<TransactionHistoryItem> listTransactionHistoryItems = new ArrayList<TransactionHistoryItem>();

			for (ProcessFlowStatus status : list) {
				// Process flows have no record counts or reports, so those fields are zero, and
				// the process flow id fills both the id and the name positions.
				TransactionHistoryItem item = new TransactionHistoryItem(status.getProcessFlowId(), status.getProcessNum(),
						status.getProcessFlowId(), status.getStartedBy(), "processflow", status.getStarted(),
						status.getFinished(), status.getState(), 0L, 0L, 0L, 0L, status.getComments(), 0);

				// Activity rows are attached as children only when the flow has at least one
				// activity.
				if (status.getActivitiesStatus().size() > 0) {
					List<TransactionHistoryItemChild> listChildren = new ArrayList<TransactionHistoryItemChild>();

					for (ActivityStatus activityStatus : status.getActivitiesStatus()) {
						listChildren.add(new TransactionHistoryItemChild(activityStatus.getLabel(), activityStatus.getState(),
								activityStatus.getReturnCode(), activityStatus.getStarted(), activityStatus.getFinished(),
								activityStatus.getComment()));
					}

					item.setChildren(listChildren);
				}

				listTransactionHistoryItems.add(item);
			}

			TransactionHistoryExporter exporter = new TransactionHistoryExporter(directory);
			exporter.createReportXLS(listTransactionHistoryItems, "ProcessFlow");
		}
		catch (Exception e) {
			throw new ProcessFlowTransactionException(e);
		}
	}
}

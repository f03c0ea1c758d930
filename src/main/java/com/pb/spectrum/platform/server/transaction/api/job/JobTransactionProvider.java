/*
 * Contract for storing jobs and their results. It covers creating a job from its definition;
 * updating its state, statistics and comments; linking it to a process flow; registering reports
 * and resource bundles; and reading, listing, paging, counting and removing jobs. Most operations
 * declare JobTransactionException, while start, stop and updateStatistics declare no checked
 * exception.
 */
package com.pb.spectrum.platform.server.transaction.api.job;

import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.DataflowStatistics;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface JobTransactionProvider {

    /**
     * What removing a job deletes: the whole job, or only its definition snapshot.
     */
    enum DeleteOperation {
        ALL,
        SNAPSHOT
    }

    void start();

    void stop();

    /**
     * @return the job number
     */
    int createJob(String jobId, String jobName, String agentRuntimeId, String jobDefinitionXML) throws JobTransactionException;

    /**
     * The new state arrives as a string, together with the comments to record.
     */
    void updateJobStatus(String jobId, String jobState, List<String> comments) throws JobTransactionException;

    void updateStatistics(DataflowStatistics statistics);

    void addComment(String jobId, String comment) throws JobTransactionException;

    void addProcessFlow(String jobId, ProcessFlowStatus processFlow) throws JobTransactionException;

    void removeProcessFlow(String jobId) throws JobTransactionException;

    void registerJobReport(String jobId, JobReport jobReport) throws JobTransactionException;

    void registerResourceBundles(String jobId, Set<ResourceBundle> bundles) throws JobTransactionException;

    /**
     * Resolves one location name of a stored bundle to a URL.
     */
    URL getResourceBundleLocation(String resourceBundleId, String locationName) throws JobTransactionException;

    /**
     * Accepts any number of bundle types as varargs.
     */
    Collection<String> listJobsWithBundleType(String... bundleTypes) throws JobTransactionException;

    JobStatus getJob(String jobId) throws JobTransactionException;

    byte[] getJobSnapshot(String jobId) throws JobTransactionException;

    Set<JobStatus> listJobs(Select select) throws JobTransactionException;

    /**
     * Returns one page of the query result, given a start offset and a count.
     */
    Set<JobStatus> getJobsByPage(Select select, long start, long count) throws JobTransactionException;

    long getTotal(AggregateSelect select) throws JobTransactionException;

    void removeJob(String jobId) throws JobTransactionException;

    /**
     * Takes an already loaded JobStatus instead of an id, and the DeleteOperation decides between
     * removing everything and removing only the snapshot.
     */
    void removeJobWithoutLock(JobStatus job, DeleteOperation operation) throws JobTransactionException;
}

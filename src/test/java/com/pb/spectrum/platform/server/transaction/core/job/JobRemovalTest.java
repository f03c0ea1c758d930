/*
 * Checks that removing a job deletes the job, its stored snapshot and reports, its ACL metadata
 * and the files of its resource bundles, and that a snapshot-only removal keeps the job. Each test
 * builds fresh state from newId() with the jobs() and processFlows() managers of
 * TransactionCoreTestSupport. It then removes the job and looks every piece up again, by id,
 * through the shared entityManager bean.
 */
package com.pb.spectrum.platform.server.transaction.core.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.platform.server.common.security.acl.memory.AclId;
import com.pb.spectrum.platform.server.common.security.acl.memory.AclMetadata;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityStartedEvent;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;
import com.pb.spectrum.platform.server.transaction.api.job.JobReport;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider.DeleteOperation;
import com.pb.spectrum.platform.server.transaction.api.processflow.ActivityStatus;
import com.pb.spectrum.platform.server.transaction.api.report.Report;
import com.pb.spectrum.platform.server.transaction.core.TransactionCoreTestSupport;
import com.pb.spectrum.platform.server.transaction.core.job.impl.JobSnapshot;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

public class JobRemovalTest extends TransactionCoreTestSupport {
    /**
     * Used to find stored JobSnapshot, Report and AclMetadata entities by id after a removal; a
     * null from find is what each test takes as proof that the entity was deleted.
     */
    private final EntityManager entityManager = bean("entityManager", EntityManager.class);

    @Test
    public void removesAJobWithItsOutput() throws Exception {
        String jobId = newId();
        jobs().createJob(jobId, "removed-" + jobId, AGENT, "<dataflow/>");
        String reportId = registerReport(jobId);
        File resource = new File(newDir(), "table.dat");
        Files.write(resource.toPath(), "rows".getBytes());
        String bundleId = newId();
        ResourceBundle bundle = new ResourceBundle(bundleId, jobId, "lookup");
        bundle.getUrlMap().put("table", resource.toURI().toURL().toString());
        jobs().registerResourceBundles(jobId, Collections.singleton(bundle));
        // registerResourceBundles moves the file, as JobResourceBundleTest shows, so the path to
        // check after removal is the one getResourceBundleLocation reports, not the original
        // resource file.
        File moved = new File(jobs().getResourceBundleLocation(bundleId, "table").getFile());

        jobs().removeJob(jobId);

        assertNull(jobs().getJob(jobId));
        assertNull(entityManager.find(JobSnapshot.class, jobId));
        assertNull(entityManager.find(Report.class, reportId));
        // The moved bundle file must be gone as well, so removeJob also removes the files of the
        // job's resource bundles.
        assertFalse(moved.exists());
    }

    @Test
    public void removesAllOfAJobAndUnlinksItFromItsProcessFlow() throws Exception {
        String processId = newId();
        processFlows().createProcessFlow(processId, "flow-" + processId, AGENT, "<processflow/>");
        // Starting activity1 creates the flow's first activity status, which activity() reads back
        // at index 0.
        ActivityStartedEvent started = new ActivityStartedEvent(processId, "activity1", DataflowProcessState.RUNNING, new Date(), "Run job");
        processFlows().activityStateChanged(started);
        String jobId = newId();
        jobs().createJob(jobId, jobId, AGENT, "<dataflow/>");
        String reportId = registerReport(jobId);
        // The link goes both ways: the job records the flow as its parent, and the flow's activity
        // records the job.
        jobs().addProcessFlow(jobId, processFlows().getProcessFlowStatus(processId));
        processFlows().addJobActivityStatus(processId, "activity1", jobId);
        // Confirms the activity became a job activity first, so the null type checked after
        // removal shows the link was undone rather than never made.
        assertEquals("Job", activity(processId).getActivityType());

        jobs().removeJobWithoutLock(jobs().getJob(jobId), DeleteOperation.ALL);

        assertNull(jobs().getJob(jobId));
        assertNull(entityManager.find(Report.class, reportId));
        assertNull(entityManager.find(JobSnapshot.class, jobId));
        // ACL metadata is keyed by the job id together with the "Platform.Job Status" type, so
        // DeleteOperation.ALL must drop that entry too.
        assertNull(entityManager.find(AclMetadata.class, new AclId(jobId, "Platform.Job Status")));
        // Once its job is removed, the activity's type reads null again instead of "Job".
        assertNull(activity(processId).getActivityType());
    }

    @Test
    public void removesOnlyTheSnapshotOfAJob() throws Exception {
        String jobId = newId();
        jobs().createJob(jobId, "kept-" + jobId, AGENT, "<dataflow/>");

        // DeleteOperation.SNAPSHOT drops only the stored snapshot; the job record itself must
        // still be found afterwards.
        jobs().removeJobWithoutLock(jobs().getJob(jobId), DeleteOperation.SNAPSHOT);

        assertNotNull(jobs().getJob(jobId));
        assertNull(jobs().getJobSnapshot(jobId));
    }

    /**
     * Reads the first activity of the flow; the flow must have at least one activity, or get(0)
     * throws IndexOutOfBoundsException.
     */
    private static ActivityStatus activity(String processId) throws Exception {
        return processFlows().getProcessFlowStatus(processId).getActivitiesStatus().get(0);
    }

    /**
     * Registers a "Summary" report with a default ReportConfiguration and returns its id by taking
     * the first descriptor, so the job should have no other reports when this is called.
     */
    private static String registerReport(String jobId) throws Exception {
        jobs().registerJobReport(jobId, new JobReport(JobReportTest.registration("Summary", null, null), new ReportConfiguration()));
        return jobs().getJob(jobId).getReports().iterator().next().getId();
    }
}

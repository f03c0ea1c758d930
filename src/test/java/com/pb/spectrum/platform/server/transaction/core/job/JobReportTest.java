/*
 * Tests report registration, both for a job and directly through ReportTransactionManagerImpl. It
 * checks the stored report and its contents, archive files named from a template bitmask, lookup
 * and removal, and the outcome of a failing registration. The static registration builder is
 * shared with JobRemovalTest. configuration always turns archiving on and sets, for each case,
 * whether contents are stored, the archive directory and the file-name bitmask.
 */
package com.pb.spectrum.platform.server.transaction.core.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.transaction.api.job.JobReport;
import com.pb.spectrum.platform.server.transaction.api.report.Report;
import com.pb.spectrum.platform.server.transaction.api.report.ReportContents;
import com.pb.spectrum.platform.server.transaction.api.report.ReportDescriptor;
import com.pb.spectrum.platform.server.transaction.api.report.ReportRegistration;
import com.pb.spectrum.platform.server.transaction.core.TransactionCoreTestSupport;
import com.pb.spectrum.platform.server.transaction.core.report.impl.ReportTransactionManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class JobReportTest extends TransactionCoreTestSupport {
    /**
     * Report payload; the stored contents and each archived file must equal these bytes exactly.
     */
    private static final byte[] BYTES = "%PDF-summary".getBytes();

    @Test
    public void registersAndArchivesAJobReport() throws Exception {
        String jobId = newId();
        jobs().createJob(jobId, "reporting-" + jobId, AGENT, "<dataflow/>");
        File archive = newDir();
        ReportRegistration registration = registration("Summary", "Geocode", "42");

        // With storeSnapshot true and bitmask 7, the expected archive name below carries the date,
        // the source stage and the job number after the report name.
        jobs().registerJobReport(jobId, new JobReport(registration, configuration(archive, true, 7)));

        ReportDescriptor descriptor = jobs().getJob(jobId).getReports().iterator().next();
        ReportTransactionManagerImpl reports = bean("reportTransactionManager", ReportTransactionManagerImpl.class);
        Report report = reports.getReport(descriptor.getId());
        assertEquals(jobId, report.getJobId());
        assertEquals("Summary", report.getName());
        assertArrayEquals(BYTES, contents(descriptor.getId()));
        // The date part of the archive name is formatted as MM-dd-yyyy, with two-digit month and
        // day.
        String today = new SimpleDateFormat("MM-dd-yyyy").format(new Date());
        // From name Summary, stage Geocode and job number 42 the archive file becomes
        // Summary_<today>_Geocode_Job42.pdf inside the archive directory.
        assertArrayEquals(BYTES, Files.readAllBytes(new File(archive, "Summary_" + today + "_Geocode_Job42.pdf").toPath()));
        assertEquals(1, reports.getReports(jobId).size());
        // The same report must also be found by a query on the jobId property, not only by
        // getReports.
        assertEquals(1, reports.listReports(statements.select(Report.class).where(StatementBuilder.eq("jobId", jobId))).size());

        // removeReports takes the job id and drops every report of that job, so both the lookup by
        // report id and the list by job come back empty.
        reports.removeReports(jobId);

        assertNull(reports.getReport(descriptor.getId()));
        assertTrue(reports.getReports(jobId).isEmpty());
    }

    @Test
    public void namesTheArchiveFileByTheTemplateBits() throws Exception {
        File archive = newDir();
        ReportTransactionManagerImpl reports = bean("reportTransactionManager", ReportTransactionManagerImpl.class);

        ReportRegistration sourced = registration("Sourced", "Geocode", null);
        sourced.setSource("JobABC");
        // SOURCE_BITMASK alone builds the name from the report name and its source, giving
        // Sourced_JobABC.pdf.
        reports.registerReport(newId(), sourced, configuration(archive, true, ReportTransactionManagerImpl.SOURCE_BITMASK));
        // No source is set and the stage is empty; the expected name puts NoSource in the source's
        // place, and the stage bit adds nothing for an empty stage.
        Report unsourced = reports.registerReport(newId(), registration("Unsourced", "", null),
                configuration(archive, false, ReportTransactionManagerImpl.SOURCE_BITMASK | ReportTransactionManagerImpl.STAGE_BITMASK));

        assertTrue(new File(archive, "Sourced_JobABC.pdf").exists());
        assertTrue(new File(archive, "Unsourced_NoSource.pdf").exists());
        // contents() would throw on a missing ReportContents, so with storeSnapshot false an
        // entity is still stored, but it holds null bytes while the archive file is still written.
        assertNull(contents(unsourced.getId()));
    }

    @Test
    public void aFailingRegistrationBecomesAJobComment() throws Exception {
        String jobId = newId();
        jobs().createJob(jobId, "reporting-" + jobId, AGENT, "<dataflow/>");

        // A null configuration makes registration fail; registerJobReport does not throw but
        // stores the failure message as the job's first comment and registers no report.
        jobs().registerJobReport(jobId, new JobReport(registration("Summary", null, null), null));

        assertEquals("Cannot register with null ReportConfiguration", jobs().getJob(jobId).getComments().get(0));
        assertTrue(jobs().getJob(jobId).getReports().isEmpty());
    }

    /**
     * Reads the stored bytes through the entity manager; throws NullPointerException if no
     * ReportContents exists for the id.
     */
    private static byte[] contents(String reportId) {
        return bean("entityManager", EntityManager.class).find(ReportContents.class, reportId).getContents();
    }

    /**
     * Builds a pdf registration owned by tester, completed now and carrying BYTES; stage and
     * jobNumber may be null. Package-visible so JobRemovalTest can reuse it.
     */
    static ReportRegistration registration(String name, String stage, String jobNumber) {
        ReportRegistration registration = new ReportRegistration();
        registration.setName(name);
        registration.setOwner("tester");
        registration.setOutputFormat("pdf");
        registration.setCompleted(new Date());
        registration.setReportBytes(BYTES);
        registration.setSourceStage(stage);
        registration.setJobNumber(jobNumber);
        return registration;
    }

    /**
     * Archiving is always on; storeSnapshot decides whether contents are kept, and bitmask chooses
     * which parts go into the archive file name.
     */
    private static ReportConfiguration configuration(File archive, boolean storeSnapshot, int bitmask) {
        ReportConfiguration configuration = new ReportConfiguration();
        configuration.setStoreSnapshot(storeSnapshot);
        configuration.setArchiveReport(true);
        configuration.setArchiveOutputFilenameTemplateBitmask(bitmask);
        configuration.setArchivePath(archive.getPath());
        return configuration;
    }
}

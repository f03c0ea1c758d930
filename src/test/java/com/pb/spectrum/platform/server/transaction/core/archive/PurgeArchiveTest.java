/*
 * Exercises archiving and purging of old execution history on the shared context. Jobs and process
 * flows are made old by dating their start LONG_AGO; then the archive or purge runs and the tests
 * check what was removed, kept or written. One test drives the scheduling settings through JMX.
 * The others set the manager's flags directly and restore them in finally blocks, since the
 * context and its settings outlive each test.
 */
package com.pb.spectrum.platform.server.transaction.core.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pb.spectrum.api.cache.PersistentEntityCache;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityStartedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowStartedEvent;
import com.pb.spectrum.platform.server.runtime.api.scheduling.SchedulerProvider;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionException;
import com.pb.spectrum.platform.server.transaction.core.TransactionCoreTestSupport;
import com.pb.spectrum.platform.server.transaction.core.archive.impl.ArchiveTransactionManagerImpl;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class PurgeArchiveTest extends TransactionCoreTestSupport {
    /**
     * 100 days in milliseconds is 100 × 24 × 60 × 60 × 1000 = 8,640,000,000, which fits only
     * because 100L makes the product long; in int it would overflow. The value is fixed once, when
     * the class loads.
     */
    private static final Date LONG_AGO = new Date(System.currentTimeMillis() - 100L * 24 * 60 * 60 * 1000);

    private final ArchiveTransactionManagerImpl archive = bean("archiveTransactionManager", ArchiveTransactionManagerImpl.class);

    /**
     * Reads the task's schedule back after each attribute change: enabling purge gives the weekly
     * default, a new cron expression replaces it, and disabling leaves no schedule. An unknown
     * PurgeOperation value reads back as ALL. The test ends with purge disabled and the operation
     * ALL on the shared manager.
     */
    @Test
    public void schedulesThePurgeOverJmx() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.pb.spectrum.platform.config:manager=ArchiveTransactionManager");
        SchedulerProvider scheduler = bean("schedulerManager", SchedulerProvider.class);
        GeneralTask task = bean("transactionArchiveTask", GeneralTask.class);

        server.setAttribute(name, new Attribute("PurgeEnabled", true));
        assertEquals("0 0 0 ? * SUN", scheduler.getCronExpression(task));
        server.setAttribute(name, new Attribute("CronExpression", "0 30 2 * * *"));
        assertEquals("0 30 2 * * *", scheduler.getCronExpression(task));
        server.setAttribute(name, new Attribute("PurgeEnabled", false));
        assertNull(scheduler.getCronExpression(task));

        server.setAttribute(name, new Attribute("PurgeOperation", "SNAPSHOT"));
        assertEquals("SNAPSHOT", server.getAttribute(name, "PurgeOperation"));
        server.setAttribute(name, new Attribute("PurgeOperation", "EVERYTHING"));
        assertEquals("ALL", server.getAttribute(name, "PurgeOperation"));
    }

    @Test
    public void purgesOldHistoryIntoAnArchive() throws Exception {
        File directory = newDir();
        String oldJob = job(true);
        String recentJob = job(false);
        String oldFlow = processFlow();
        archive.setArchiveDirectory(directory.getPath());
        archive.setArchiveEnabled(true);
        archive.setPurgeEnabled(true);
        try {
            // The finally block turns both flags off even when archiving throws, so no other test
            // runs with purging on.
            bean("archiveTransactionHistory", ArchiveTransactionHistory.class).archive();
        } finally {
            archive.setPurgeEnabled(false);
            archive.setArchiveEnabled(false);
        }

        assertNull(jobs().getJob(oldJob));
        assertNotNull(jobs().getJob(recentJob));
        try {
            processFlows().getProcessFlowStatus(oldFlow);
            fail("the old process flow is purged");
        } catch (ProcessFlowTransactionException expected) {
            // purged
        }
        File[] zips = directory.listFiles((dir, file) -> file.endsWith(".zip"));
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            List<String> entries = new ArrayList<>();
            for (ZipEntry entry : Collections.list(zip.entries())) {
                entries.add(entry.getName());
                // Opens the first sheet of each workbook. Other tests' old items in the shared
                // context may be archived into the same sheets, so hasRow searches for this test's
                // names instead of fixed rows.
                Sheet sheet = new XSSFWorkbook(zip.getInputStream(entry)).getSheetAt(0);
                if (entry.getName().startsWith("TransactionHistory_Job_")) {
                    assertTrue(hasRow(sheet, "job-" + oldJob, null));
                } else {
                    assertTrue(hasRow(sheet, "flow-" + oldFlow, "Geocode"));
                }
            }
            // Sorted so the entry starting TransactionHistory_Job_ comes before
            // TransactionHistory_ProcessFlow_, since J sorts before P.
            Collections.sort(entries);
            assertEquals(2, entries.size());
            assertTrue(entries.get(0).matches("TransactionHistory_Job_\\d+\\.xlsx"));
            assertTrue(entries.get(1).matches("TransactionHistory_ProcessFlow_\\d+\\.xlsx"));
        }
    }

    /**
     * With the SNAPSHOT operation the rows stay (jobs still ready, the flow still running) but
     * every snapshot goes, including the second old job's, showing that the purge moves on past
     * rows it keeps. purge runs on its own thread so that get times out after 60 seconds instead
     * of hanging; an exception from purge arrives wrapped in ExecutionException.
     */
    @Test
    public void purgesOnlySnapshotsAndGoesPastTheRowsItKeeps() throws Exception {
        String oldJob = job(true);
        String otherOldJob = job(true);
        String oldFlow = processFlow();
        archive.setPurgeOperation("SNAPSHOT");
        try {
            Executors.newSingleThreadExecutor().submit(() -> {
                archive.purge();
                return null;
            }).get(60, TimeUnit.SECONDS);
        } finally {
            archive.setPurgeOperation("ALL");
        }

        assertEquals("ready", jobs().getJob(oldJob).getStatus());
        assertNull(jobs().getJobSnapshot(oldJob));
        assertNull(jobs().getJobSnapshot(otherOldJob));
        assertEquals("running", processFlows().getProcessFlowStatus(oldFlow).getState());
        assertNull(processFlows().getSnapshot(oldFlow));
    }

    /**
     * An old job is backdated in the history cache: the item stored under the job id gets a start
     * of LONG_AGO and is put back, so the purge sees it as old.
     */
    @SuppressWarnings("unchecked")
    private static String job(boolean old) throws Exception {
        String id = newId();
        jobs().createJob(id, "job-" + id, AGENT, "<dataflow/>");
        if (old) {
            PersistentEntityCache<String, ExecutionHistoryItem> cache = bean("historyEntityCache", PersistentEntityCache.class);
            ExecutionHistoryItem item = cache.get(id);
            item.setStarted(LONG_AGO);
            cache.put(item);
        }
        return id;
    }

    /**
     * Starts the flow and one activity, both dated LONG_AGO; the activity's last argument,
     * Geocode, is the name the archive test expects on the child row.
     */
    private static String processFlow() throws Exception {
        String id = newId();
        processFlows().createProcessFlow(id, "flow-" + id, AGENT, "<processflow/>");
        processFlows().processFlowStateChanged(new ProcessFlowStartedEvent(id, DataflowProcessState.RUNNING, LONG_AGO));
        processFlows().activityStateChanged(new ActivityStartedEvent(id, "activity1", DataflowProcessState.RUNNING, LONG_AGO, "Geocode"));
        return id;
    }

    /** True when a row has the name, and, when a child is given, the next row has the child's. */
    private static boolean hasRow(Sheet sheet, String name, String child) {
        for (Row row : sheet) {
            if (name.equals(row.getCell(1).getStringCellValue())) {
                return child == null || child.equals(sheet.getRow(row.getRowNum() + 1).getCell(1).getStringCellValue());
            }
        }
        return false;
    }
}

/*
 * Checks that job and process flow history follow per-item permission overrides. Each test
 * persists an AclMetadataOverride for a freshly named item, with a permission category and mask,
 * and then reads or removes the item through the managers. The unique names keep each override
 * away from other tests' items in the shared context.
 */
package com.pb.spectrum.platform.server.transaction.core.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.security.acl.domain.SpectrumPermission;
import com.pb.spectrum.platform.server.common.security.acl.memory.AclMetadataOverride;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionException;
import com.pb.spectrum.platform.server.transaction.core.TransactionCoreTestSupport;

import org.junit.Test;
import org.springframework.security.access.AccessDeniedException;

public class HistoryAccessTest extends TransactionCoreTestSupport {
    private final EntityManager entityManager = bean("entityManager", EntityManager.class);

    @Test
    public void leavesOutJobsTheUserMayNotRead() throws Exception {
        String jobId = newId();
        String name = "secret-" + jobId;
        jobs().createJob(jobId, name, AGENT, "<dataflow/>");
        // The query only describes the search; listJobs runs it after each override, so both runs
        // see the current permissions.
        Select select = statements.select(ExecutionHistoryItem.class).where(StatementBuilder.eq("name", name));

        // With only DELETE on the job status category, the job is hidden from both single lookup
        // and listing.
        entityManager.persist(new AclMetadataOverride(name, "Platform.Job Status", SpectrumPermission.DELETE.getMask()));
        assertNull(jobs().getJob(jobId));
        assertTrue(jobs().listJobs(select).isEmpty());

        // Adding EXECUTE on the job category makes it readable again, while the DELETE-only status
        // override stays in place.
        entityManager.persist(new AclMetadataOverride(name, "Platform.Job", SpectrumPermission.EXECUTE.getMask()));
        assertNotNull(jobs().getJob(jobId));
        assertEquals(1, jobs().listJobs(select).size());
    }

    @Test
    public void leavesOutProcessFlowsTheUserMayNotRead() throws Exception {
        String processId = newId();
        String name = "secret-" + processId;
        processFlows().createProcessFlow(processId, name, AGENT, "<processflow/>");
        entityManager.persist(new AclMetadataOverride(name, "Platform.ProcessFlow Status", SpectrumPermission.DELETE.getMask()));

        assertTrue(processFlows().listProcessFlowStatus(
                statements.select(ExecutionHistoryItem.class).where(StatementBuilder.eq("name", name))).isEmpty());
        // Unlike jobs, an unreadable process flow is not returned as null; the lookup throws
        // ProcessFlowTransactionException.
        try {
            processFlows().getProcessFlowStatus(processId);
            fail("an unreadable process flow is not returned");
        } catch (ProcessFlowTransactionException expected) {
            // left out
        }
    }

    @Test
    public void refusesToRemoveWithoutTheDeleteRight() throws Exception {
        String jobId = newId();
        String name = "kept-" + jobId;
        jobs().createJob(jobId, name, AGENT, "<dataflow/>");
        entityManager.persist(new AclMetadataOverride(name, "Platform.Job Status", SpectrumPermission.READ.getMask()));

        // READ alone must not allow removal: removeJob throws Spring's AccessDeniedException and
        // the job is still there afterwards.
        try {
            jobs().removeJob(jobId);
            fail("removal without the DELETE right");
        } catch (AccessDeniedException expected) {
            assertNotNull(jobs().getJob(jobId));
        }
    }
}

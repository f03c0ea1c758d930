/*
 * Drives a process flow through start, activity, comment, stop and completion events on
 * ProcessFlowTransactionManagerImpl. It then checks the recorded status, the activity details, the
 * snapshot, the history queries and removal. A second test links a job to its parent flow and
 * unlinks it. Each flow gets a fresh id and a name built from it, so history queries filtered by
 * name see only this test's row.
 */
package com.pb.spectrum.platform.server.transaction.core.processflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityStartedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowStartedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowStoppedEvent;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.processflow.ActivityStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionException;
import com.pb.spectrum.platform.server.transaction.core.TransactionCoreTestSupport;
import com.pb.spectrum.platform.server.transaction.core.processflow.impl.ProcessFlowTransactionManagerImpl;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class ProcessFlowHistoryTest extends TransactionCoreTestSupport {

    @Test
    public void recordsAProcessFlowAndItsActivities() throws Exception {
        ProcessFlowTransactionManagerImpl processFlows = processFlows();
        String processId = newId();
        String name = "flow-" + processId;
        // The number returned here must match getProcessNum of the recorded status.
        int num = processFlows.createProcessFlow(processId, name, AGENT, "<processflow/>");
        // A start time one minute in the past, so the Started check shows the status keeps the
        // start event's date and not the creation time.
        Date started = new Date(System.currentTimeMillis() - 60000);
        processFlows.processFlowStateChanged(new ProcessFlowStartedEvent(processId, DataflowProcessState.RUNNING, started));

        ActivityStartedEvent activityStarted = new ActivityStartedEvent(processId, "activity1", DataflowProcessState.RUNNING, started, "Geocode");
        processFlows.activityStateChanged(activityStarted);
        processFlows.activityStateChanged(new ActivityCompletedEvent(processId, "activity1", DataflowProcessState.SUCCEEDED, new Date(), 3, "warnings"));
        processFlows.addComment(processId, "checked");
        // The stop reason is stored trimmed, as a comment after the explicit "checked" one, and
        // the state becomes canceled.
        processFlows.processFlowStateChanged(new ProcessFlowStoppedEvent(processId, DataflowProcessState.CANCELED, new Date(), " stopped by tester "));

        ProcessFlowStatus status = processFlows.getProcessFlowStatus(processId);
        assertEquals(num, status.getProcessNum());
        // getProcessFlowId gives the flow name, while getId gives the id passed to
        // createProcessFlow.
        assertEquals(name, status.getProcessFlowId());
        assertEquals("tester", status.getStartedBy());
        assertEquals(started, status.getStarted());
        assertEquals("canceled", status.getState());
        assertEquals(Arrays.asList("checked", "stopped by tester"), status.getComments());
        ActivityStatus activity = status.getActivitiesStatus().get(0);
        // The started event is handed the very ActivityStatus object held in the status, not a
        // copy, and it can also reach its parent flow's status.
        assertSame(activity, activityStarted.getActivityInfo().getInterface(ActivityStatus.class));
        assertEquals(processId, activityStarted.getActivityInfo().getInterface(ProcessFlowStatus.class).getId());
        assertEquals("Geocode", activity.getLabel());
        assertEquals("succeeded", activity.getState());
        assertEquals(3, activity.getReturnCode());
        assertEquals("warnings", activity.getComment());
        // The snapshot holds the bytes of the XML given at creation.
        assertArrayEquals("<processflow/>".getBytes(), processFlows.getSnapshot(processId));

        // A completed event after the stop still overwrites the state, so the most recent event
        // decides it.
        processFlows.processFlowStateChanged(new ProcessFlowCompletedEvent(processId, DataflowProcessState.SUCCEEDED, new Date()));
        assertEquals("succeeded", processFlows.getProcessFlowStatus(processId).getState());

        Select select = statements.select(ExecutionHistoryItem.class).where(StatementBuilder.eq("name", name));
        assertEquals(processId, processFlows.listProcessFlowStatus(select).get(0).getId());
        // With exactly one matching row, arguments (1, 1) return nothing, so the first argument
        // skips past the single match rather than naming the first page.
        assertEquals(0, processFlows.listProcessFlowStatusByPage(select, 1, 1).size());
        assertEquals(1, processFlows.getProcessFlowStatusCount(
                statements.selectCount(ExecutionHistoryItem.class).where(StatementBuilder.eq("name", name))));

        // Removal drops both the status and the stored snapshot.
        processFlows.removeProcessFlowStatus(processId);

        assertNull(processFlows.getSnapshot(processId));
        try {
            processFlows.getProcessFlowStatus(processId);
            fail("a removed process flow is unknown");
        } catch (ProcessFlowTransactionException expected) {
            // An unknown id raises ProcessFlowTransactionException with this exact message instead
            // of returning null.
            assertEquals("Process Flow status for ID=" + processId + " does not exist", expected.getMessage());
        }
    }

    @Test
    public void linksAJobToItsProcessFlow() throws Exception {
        String processId = newId();
        processFlows().createProcessFlow(processId, "flow-" + processId, AGENT, "<processflow/>");
        String jobId = newId();
        jobs().createJob(jobId, "job-" + jobId, AGENT, "<dataflow/>");

        // addProcessFlow takes the flow's status object; the job then reports it as its parent.
        jobs().addProcessFlow(jobId, processFlows().getProcessFlowStatus(processId));
        assertEquals(processId, jobs().getJob(jobId).getParentProcessFlow().getId());

        // removeProcessFlow only clears the link; the job is still found and only its parent is
        // null.
        jobs().removeProcessFlow(jobId);
        assertNull(jobs().getJob(jobId).getParentProcessFlow());
    }
}

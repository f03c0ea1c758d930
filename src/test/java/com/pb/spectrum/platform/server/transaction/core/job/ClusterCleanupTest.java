/*
 * Checks that work left on an agent that is gone is marked failed. One test removes a cluster
 * member and expects only that agent's unfinished jobs to fail; the other calls the process flow
 * cleanup directly with an agent string.
 */
package com.pb.spectrum.platform.server.transaction.core.job;

import static org.junit.Assert.assertEquals;

import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;
import com.pb.spectrum.platform.server.common.cluster.ClusterManager;
import com.pb.spectrum.platform.server.common.cluster.ClusterMember;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowStartedEvent;
import com.pb.spectrum.platform.server.transaction.core.TransactionCoreTestSupport;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

public class ClusterCleanupTest extends TransactionCoreTestSupport {

    @Test
    public void failsTheUnfinishedJobsOfAnAgentThatLeft() throws Exception {
        // Same host, port and version as the ClusterMember removed below, so jobs created with
        // this string belong to that member.
        String agent = new AgentRuntimeIdentifier("leaving-host", 10119, "1.0").toString();
        String unfinished = newId();
        String finished = newId();
        String elsewhere = newId();
        jobs().createJob(unfinished, "job-" + unfinished, agent, "<dataflow/>");
        jobs().createJob(finished, "job-" + finished, agent, "<dataflow/>");
        // Finished before removal, so it keeps its status; written as SUCCEEDED, it is read back
        // as succeeded.
        jobs().updateJobStatus(finished, "SUCCEEDED", new ArrayList<String>());
        jobs().createJob(elsewhere, "job-" + elsewhere, AGENT, "<dataflow/>");

        bean("clusterManager", ClusterManager.class).memberRemoved(new ClusterMember("leaving-host", 10119, "1.0"));

        assertEquals("failed", jobs().getJob(unfinished).getStatus());
        assertEquals("succeeded", jobs().getJob(finished).getStatus());
        // On the shared AGENT, not the removed one, so it stays ready.
        assertEquals("ready", jobs().getJob(elsewhere).getStatus());
    }

    @Test
    public void failsTheUnfinishedProcessFlowsOfAnAgent() throws Exception {
        String agent = new AgentRuntimeIdentifier("stopped-host", 10119, "1.0").toString();
        String processId = newId();
        processFlows().createProcessFlow(processId, "flow-" + processId, agent, "<processflow/>");
        processFlows().processFlowStateChanged(new ProcessFlowStartedEvent(processId, DataflowProcessState.RUNNING, new Date()));

        // The flow had been started RUNNING, so it counts as unfinished.
        processFlows().cleanupProcessFlows(agent);

        assertEquals("failed", processFlows().getProcessFlowStatus(processId).getState());
    }
}

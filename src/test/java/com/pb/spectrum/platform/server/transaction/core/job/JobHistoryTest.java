/*
 * Follows jobs through the job manager from creation to completion and checks how they are listed.
 * Before each test a handler subscribes to the job completed channel and collects payloads in a
 * list that is new for each test instance. After each test it unsubscribes, so handlers do not
 * pile up on the shared channel.
 */
package com.pb.spectrum.platform.server.transaction.core.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.api.messages.JobCompleted;
import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.core.TransactionCoreTestSupport;
import com.pb.spectrum.platform.server.transaction.core.job.impl.JobTransactionManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.SubscribableChannel;

public class JobHistoryTest extends TransactionCoreTestSupport {
    private final List<Object> completed = new ArrayList<>();
    private final MessageHandler subscriber = message -> completed.add(message.getPayload());
    private SubscribableChannel channel;

    @Before
    public void subscribe() {
        channel = bean("jobCompletedChannel", SubscribableChannel.class);
        channel.subscribe(subscriber);
    }

    @After
    public void unsubscribe() {
        channel.unsubscribe(subscriber);
    }

    @Test
    public void recordsAJobFromCreationToCompletion() throws Exception {
        JobTransactionManagerImpl jobs = jobs();
        String id = newId();
        String name = "job-" + id;
        // createJob returns the job number that later appears in the status and in the
        // JobCompleted message.
        int num = jobs.createJob(id, name, AGENT, "<dataflow/>");

        JobStatus job = jobs.getJob(id);
        assertEquals(num, job.getNum());
        assertEquals("ready", job.getStatus());
        assertEquals("tester", job.getUser());
        // The snapshot holds the definition's bytes unchanged.
        assertArrayEquals("<dataflow/>".getBytes(), jobs.getJobSnapshot(id));

        // The three numbers read as succeeded, failed and malformed: succeeded is 5 + 3 = 8,
        // failed is 2, and processed is everything added, 5 + 2 + 1 + 3 = 11.
        jobs.updateJobProgress(id, 5, 2, 1);
        jobs.updateJobProgress(id, 3, 0, 0);
        jobs.addComment(id, "halfway");
        // Status comments are appended after those from addComment, keeping order: halfway, then
        // done.
        jobs.updateJobStatus(id, "SUCCEEDED", Arrays.asList("done"));

        job = jobs.getJob(id);
        assertEquals("succeeded", job.getStatus());
        assertEquals(8, job.getRecordsSucceeded());
        assertEquals(11, job.getRecordsProcessed());
        assertEquals(Arrays.asList("halfway", "done"), job.getComments());

        // The message is expected to have arrived, exactly once, by the time updateJobStatus
        // returns.
        assertEquals(1, completed.size());
        JobCompleted message = (JobCompleted) completed.get(0);
        assertEquals(id, message.getId());
        assertEquals(num, message.getJobNum());
        assertEquals("succeeded", message.getStatus());
        assertEquals(2, message.getRecordsFailed());

        Select select = statements.select(ExecutionHistoryItem.class).where(StatementBuilder.eq("name", name));
        Set<JobStatus> listed = jobs.listJobs(select);
        assertEquals(id, listed.iterator().next().getId());
        AggregateSelect count = statements.selectCount(ExecutionHistoryItem.class).where(StatementBuilder.eq("name", name));
        assertEquals(1, jobs.getTotal(count));
    }

    @Test
    public void pagesThroughJobsOfOneName() throws Exception {
        String name = "paged-" + newId();
        String first = newId();
        String second = newId();
        jobs().createJob(first, name, AGENT, "<dataflow/>");
        jobs().createJob(second, name, AGENT, "<dataflow/>");

        // With one job per call, index 0 gives the first-created job, 1 the second, and 2 nothing,
        // past the two that exist.
        assertEquals(first, jobs().getJobsByPage(byName(name), 0, 1).iterator().next().getId());
        assertEquals(second, jobs().getJobsByPage(byName(name), 1, 1).iterator().next().getId());
        assertTrue(jobs().getJobsByPage(byName(name), 2, 1).isEmpty());
    }

    @Test
    public void listsJobsInTheQueryOrder() throws Exception {
        String name = "ordered-" + newId();
        List<String> ids = new ArrayList<>();
        // Twenty jobs make it very unlikely that an unordered set happens to match creation order,
        // so the set listJobs returns has to keep the query's order.
        for (int i = 0; i < 20; i++) {
            ids.add(newId());
            jobs().createJob(ids.get(i), name, AGENT, "<dataflow/>");
        }

        List<String> listed = new ArrayList<>();
        jobs().listJobs(byName(name)).forEach(job -> listed.add(job.getId()));

        assertEquals(ids, listed);
    }

    @Test
    public void aLiveStateSendsNoJobCompleted() throws Exception {
        String id = newId();
        jobs().createJob(id, "live-" + id, AGENT, "<dataflow/>");

        // RUNNING is a live state: the status changes but no JobCompleted is published.
        jobs().updateJobStatus(id, "RUNNING", new ArrayList<String>());

        assertEquals("running", jobs().getJob(id).getStatus());
        assertTrue(completed.isEmpty());
    }

    /**
     * Builds a fresh select each time; the name is unique per test, so only that test's jobs
     * match.
     */
    private Select byName(String name) {
        return statements.select(ExecutionHistoryItem.class).where(StatementBuilder.eq("name", name));
    }
}

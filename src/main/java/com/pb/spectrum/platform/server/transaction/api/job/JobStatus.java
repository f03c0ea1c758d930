/*
 * Mutable status of one job as handed to callers. It covers id and number, name, user and agent,
 * times, status, record counters, an optional parent process flow, and lists of comments, reports
 * and resource bundles. Unlike ExecutionHistoryItem, it keeps user, agent and status as plain
 * strings rather than entity objects. Every field starts as null, zero or an empty list and is
 * filled through setters and add methods.
 */
package com.pb.spectrum.platform.server.transaction.api.job;

import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;
import com.pb.spectrum.platform.server.transaction.api.report.ReportDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class JobStatus {

    private String id;
    /**
     * Job number, 0 until setNum is called.
     */
    private int num;
    private String name;
    private String user;
    private String agentRuntimeId;
    private Date started;
    private Date finished;
    /**
     * Free text; nothing in this class limits it to the FlowState values.
     */
    private String status;
    /**
     * Each counter starts at 0 and is overwritten by its setter; recordsProcessed is stored on its
     * own, not derived from the other three.
     */
    private long recordsSucceeded;
    private long recordsFailed;
    private long recordsMalformed;
    private long recordsProcessed;
    /**
     * Null until setParentProcessFlow is called.
     */
    private ProcessFlowStatus parentProcessFlow;
    /**
     * These lists start empty, so the add methods never meet null. Entries are appended in call
     * order without deduplication.
     */
    private List<String> comments = new ArrayList<>();
    private List<ReportDescriptor> reports = new ArrayList<>();
    private List<ResourceBundle> resourceBundles = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setAgentRuntimeId(String agentRuntimeId) {
        this.agentRuntimeId = agentRuntimeId;
    }

    public Date getStarted() {
        return started;
    }

    public void setStarted(Date started) {
        this.started = started;
    }

    public Date getFinished() {
        return finished;
    }

    public void setFinished(Date finished) {
        this.finished = finished;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getRecordsSucceeded() {
        return recordsSucceeded;
    }

    public void setRecordsSucceeded(long recordsSucceeded) {
        this.recordsSucceeded = recordsSucceeded;
    }

    public long getRecordsFailed() {
        return recordsFailed;
    }

    public void setRecordsFailed(long recordsFailed) {
        this.recordsFailed = recordsFailed;
    }

    public long getRecordsMalformed() {
        return recordsMalformed;
    }

    public void setRecordsMalformed(long recordsMalformed) {
        this.recordsMalformed = recordsMalformed;
    }

    public long getRecordsProcessed() {
        return recordsProcessed;
    }

    public void setRecordsProcessed(long recordsProcessed) {
        this.recordsProcessed = recordsProcessed;
    }

    public ProcessFlowStatus getParentProcessFlow() {
        return parentProcessFlow;
    }

    public void setParentProcessFlow(ProcessFlowStatus parentProcessFlow) {
        this.parentProcessFlow = parentProcessFlow;
    }

    /**
     * Returns the list itself, so changes made through it modify this status.
     */
    public List<String> getComments() {
        return comments;
    }

    public void addComment(String comment) {
        comments.add(comment);
    }

    /**
     * Returns the list itself, so changes made through it modify this status.
     */
    public List<ReportDescriptor> getReports() {
        return reports;
    }

    public void addReport(ReportDescriptor report) {
        reports.add(report);
    }

    /**
     * Appends every bundle in the collection's iteration order; a null collection throws
     * NullPointerException from addAll.
     */
    public void addResourceBundles(Collection<ResourceBundle> bundles) {
        resourceBundles.addAll(bundles);
    }
}

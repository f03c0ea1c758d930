/*
 * Mutable status of one process flow run. It holds a fixed id, the flow's name and run number, who
 * started it and on which agent, start and finish times, a state string, and lists of comments and
 * activity statuses. Only the constructor sets the final id. Every other field starts as null,
 * zero or an empty list and is filled through setters or add methods.
 */
package com.pb.spectrum.platform.server.transaction.api.processflow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProcessFlowStatus {

    private final String id;
    private String processFlowId;
    /**
     * Run number, 0 until setProcessNum is called.
     */
    private int processNum;
    private String startedBy;
    private String agentRuntimeId;
    private Date started;
    private Date finished;
    /**
     * Free text rather than a FlowState.
     */
    private String state;
    private List<String> comments = new ArrayList<>();
    /**
     * These lists start empty, entries are appended in call order and duplicates are kept; their
     * getters return the lists themselves.
     */
    private List<ActivityStatus> activitiesStatus = new ArrayList<>();

    public ProcessFlowStatus(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The name of the process flow.
     */
    public String getProcessFlowId() {
        return processFlowId;
    }

    public void setProcessFlowId(String processFlowId) {
        this.processFlowId = processFlowId;
    }

    public int getProcessNum() {
        return processNum;
    }

    public void setProcessNum(int processNum) {
        this.processNum = processNum;
    }

    public String getStartedBy() {
        return startedBy;
    }

    public void setStartedBy(String startedBy) {
        this.startedBy = startedBy;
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

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public List<String> getComments() {
        return comments;
    }

    public void addComment(String comment) {
        comments.add(comment);
    }

    public List<ActivityStatus> getActivitiesStatus() {
        return activitiesStatus;
    }

    public void addActivityStatus(ActivityStatus activityStatus) {
        activitiesStatus.add(activityStatus);
    }
}

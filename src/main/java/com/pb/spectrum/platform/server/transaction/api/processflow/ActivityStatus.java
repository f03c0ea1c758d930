/*
 * Serializable record of one activity within a process flow. It holds the ids of its process and
 * activity, the id of the item it ran, and its type, label, state, start and finish times, return
 * code and comment. It is a plain bean with the default constructor, and every field is null or 0
 * until set.
 */
package com.pb.spectrum.platform.server.transaction.api.processflow;

import java.io.Serializable;
import java.util.Date;

public class ActivityStatus implements Serializable {

    private String processId;
    private String activityId;
    private String activityStatusId;
    private String activityType;
    private String label;
    /**
     * Free text rather than a FlowState.
     */
    private String state;
    /**
     * Both times stay null until their setters are called.
     */
    private Date started;
    private Date finished;
    /**
     * Defaults to 0 until setReturnCode is called.
     */
    private int returnCode;
    private String comment;

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    /**
     * The id of the item this activity ran, such as a job.
     */
    public String getActivityStatusId() {
        return activityStatusId;
    }

    public void setActivityStatusId(String activityStatusId) {
        this.activityStatusId = activityStatusId;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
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

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}

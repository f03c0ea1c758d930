/*
 * Persistent record of one run. It holds the run's identity, type, status, user and agent, start
 * and finish times, record counters, an optional parent item, and appended lists of comments,
 * activity states, resource bundles and report descriptors. @NodeEntity marks it as a stored node,
 * and @Id keys it by the string id, which only the constructor sets. Every other field starts as
 * null, zero or an empty list and is filled through setters or add methods. The list getters
 * return the lists themselves, so changes made through them go straight into the item.
 */
package com.pb.spectrum.platform.server.transaction.api.history;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;
import com.pb.spectrum.platform.server.transaction.api.history.items.AgentItem;
import com.pb.spectrum.platform.server.transaction.api.history.items.StatusItem;
import com.pb.spectrum.platform.server.transaction.api.history.items.TypeItem;
import com.pb.spectrum.platform.server.transaction.api.history.items.UserItem;
import com.pb.spectrum.platform.server.transaction.api.processflow.ActivityStatus;
import com.pb.spectrum.platform.server.transaction.api.report.ReportDescriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The recorded history of one job or process flow.
 */
@NodeEntity(name = "ExecutionHistoryItem")
public class ExecutionHistoryItem implements Serializable {

    @Id
    private String id;
    /**
     * A numeric item number kept beside the string id; it stays 0 until setItemID is called.
     */
    private int itemID;
    private String name;
    private TypeItem type;
    private StatusItem status;
    private UserItem user;
    private AgentItem agentRuntimeId;
    private Date started;
    private Date finished;
    /**
     * Each counter starts at 0, and each setter overwrites its counter. The class keeps no link
     * between recordsProcessed and the other three counters.
     */
    private long recordsSucceeded;
    private long recordsFailed;
    private long recordsMalformed;
    private long recordsProcessed;
    /**
     * Null until setParentExecutionHistoryItem is called.
     */
    private ExecutionHistoryItem parentExecutionHistoryItem;
    /**
     * These lists are created empty, so the add methods never meet a null list. Entries are
     * appended in call order and are never deduplicated, so adding the same entry twice stores it
     * twice.
     */
    private List<String> comments = new ArrayList<>();
    private List<ActivityStatus> activitiesStatus = new ArrayList<>();
    private List<ResourceBundle> resourceBundles = new ArrayList<>();
    private List<ReportDescriptor> reports = new ArrayList<>();

    public ExecutionHistoryItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public int getItemID() {
        return itemID;
    }

    public void setItemID(int itemID) {
        this.itemID = itemID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TypeItem getType() {
        return type;
    }

    public void setType(TypeItem type) {
        this.type = type;
    }

    public StatusItem getStatus() {
        return status;
    }

    public void setStatus(StatusItem status) {
        this.status = status;
    }

    public UserItem getUser() {
        return user;
    }

    public void setUser(UserItem user) {
        this.user = user;
    }

    public AgentItem getAgentRuntimeId() {
        return agentRuntimeId;
    }

    public void setAgentRuntimeId(AgentItem agentRuntimeId) {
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

    public ExecutionHistoryItem getParentExecutionHistoryItem() {
        return parentExecutionHistoryItem;
    }

    public void setParentExecutionHistoryItem(ExecutionHistoryItem parentExecutionHistoryItem) {
        this.parentExecutionHistoryItem = parentExecutionHistoryItem;
    }

    /**
     * Returns the list itself, so a caller that modifies it changes this item.
     */
    public List<String> getComments() {
        return comments;
    }

    public void addComment(String comment) {
        comments.add(comment);
    }

    /**
     * Appends every entry of the given list in order; a null list throws NullPointerException from
     * addAll.
     */
    public void addComments(List<String> comments) {
        this.comments.addAll(comments);
    }

    public List<ActivityStatus> getActivitiesStatus() {
        return activitiesStatus;
    }

    public void addActivityStatus(ActivityStatus activityStatus) {
        activitiesStatus.add(activityStatus);
    }

    public List<ResourceBundle> getResourceBundles() {
        return resourceBundles;
    }

    /**
     * Appends the bundles in the collection's iteration order, and keeps any that are already
     * present; a null collection throws NullPointerException.
     */
    public void addResourceBundles(Collection<ResourceBundle> bundles) {
        resourceBundles.addAll(bundles);
    }

    public List<ReportDescriptor> getReports() {
        return reports;
    }

    public void addReport(ReportDescriptor report) {
        reports.add(report);
    }
}

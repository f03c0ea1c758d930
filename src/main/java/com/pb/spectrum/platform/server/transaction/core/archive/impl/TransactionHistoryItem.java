/*
 * Flat record of one archived run. Identity, name, user, type, start and end times, status, four
 * record counts, comments and report count all come in through the constructor and have no
 * setters. Only the child rows are attached later, through setChildren, so an item is built first
 * and its activities are added after.
 */
package com.pb.spectrum.platform.server.transaction.core.archive.impl;

import java.util.Date;
import java.util.List;

/**
 * One job or process flow as written to the archive.
 */
public class TransactionHistoryItem {
	private String id;
	private int flowNum;
	private String name;
	private String user;
	private String flowType;
	private Date startTime;
	private Date endTime;
	private String status;
	/**
	 * Record counts are long, so totals above the int range fit.
	 */
	private long recordsProcessed;
	private long recordsSucceeded;
	private long recordsFailed;
	private long recordsMalformed;
	private List<String> comments;
	private int reportCount;
	/**
	 * Left null by the constructor until setChildren runs; readers see null rather than an empty
	 * list when no children were attached.
	 */
	private List<TransactionHistoryItemChild> children;

	public TransactionHistoryItem(String id, int flowNum, String name, String user, String flowType, Date startTime,
			Date endTime, String status, long recordsProcessed, long recordsSucceeded, long recordsFailed,
			long recordsMalformed, List<String> comments, int reportCount) {
		this.id = id;
		this.flowNum = flowNum;
		this.name = name;
		this.user = user;
		this.flowType = flowType;
		this.startTime = startTime;
		this.endTime = endTime;
		this.status = status;
		this.recordsProcessed = recordsProcessed;
		this.recordsSucceeded = recordsSucceeded;
		this.recordsFailed = recordsFailed;
		this.recordsMalformed = recordsMalformed;
		// Stores the caller's list reference, not a copy.
		this.comments = comments;
		this.reportCount = reportCount;
	}

	public int getFlowNum() {
		return flowNum;
	}

	public String getName() {
		return name;
	}

	public String getUser() {
		return user;
	}

	public String getFlowType() {
		return flowType;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public String getStatus() {
		return status;
	}

	public long getRecordsProcessed() {
		return recordsProcessed;
	}

	public long getRecordsSucceeded() {
		return recordsSucceeded;
	}

	public long getRecordsFailed() {
		return recordsFailed;
	}

	public long getRecordsMalformed() {
		return recordsMalformed;
	}

	public List<String> getComments() {
		return comments;
	}

	public int getReportCount() {
		return reportCount;
	}

	public List<TransactionHistoryItemChild> getChildren() {
		return children;
	}

	/**
	 * Replaces the whole list reference.
	 */
	public void setChildren(List<TransactionHistoryItemChild> children) {
		this.children = children;
	}
}

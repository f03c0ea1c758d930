/*
 * Immutable record of one activity run. Name, status, return code, start and end times and comment
 * are all fixed in the constructor, so each child is built complete and then attached as a list
 * through TransactionHistoryItem.setChildren.
 */
package com.pb.spectrum.platform.server.transaction.core.archive.impl;

import java.util.Date;

/**
 * An activity of an archived process flow, written as a grouped row under it.
 */
public class TransactionHistoryItemChild {
	private String name;
	private String status;
	private int returnCode;
	private Date startTime;
	private Date endTime;
	private String comment;

	public TransactionHistoryItemChild(String name, String status, int returnCode, Date startTime, Date endTime,
			String comment) {
		this.name = name;
		this.status = status;
		this.returnCode = returnCode;
		this.startTime = startTime;
		this.endTime = endTime;
		this.comment = comment;
	}

	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public String getComment() {
		return comment;
	}
}

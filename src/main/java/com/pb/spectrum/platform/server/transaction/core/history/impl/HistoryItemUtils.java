/*
 * Converts a stored execution history record into the status objects returned for jobs and process
 * flows. convertToJob copies the record's fields and resolves its parent record through
 * convertToProcessFlow, so a job carries its enclosing flow's status, or null when it has none.
 * Both converters return null for a null record and copy comments only when the list is present.
 */
package com.pb.spectrum.platform.server.transaction.core.history.impl;

import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;

public class HistoryItemUtils {

	public static JobStatus convertToJob(ExecutionHistoryItem executionHistoryItem) {
		if (executionHistoryItem == null) {
			return null;
		}
		final JobStatus jobStatus = new JobStatus();
		jobStatus.setId(executionHistoryItem.getId());
		jobStatus.setNum(executionHistoryItem.getItemID());
		jobStatus.setName(executionHistoryItem.getName());
		// Unlike convertToProcessFlow, this method does not guard the agent runtime, status or
		// user; each must be non-null or a NullPointerException is thrown.
		jobStatus.setAgentRuntimeId(executionHistoryItem.getAgentRuntimeId().getName());
		jobStatus.setFinished(executionHistoryItem.getFinished());
		// A missing parent yields null here, because convertToProcessFlow returns null for a null
		// record.
		jobStatus.setParentProcessFlow(convertToProcessFlow(executionHistoryItem.getParentExecutionHistoryItem()));
		jobStatus.setRecordsFailed(executionHistoryItem.getRecordsFailed());
		jobStatus.setRecordsMalformed(executionHistoryItem.getRecordsMalformed());
		jobStatus.setRecordsProcessed(executionHistoryItem.getRecordsProcessed());
		jobStatus.setRecordsSucceeded(executionHistoryItem.getRecordsSucceeded());
		jobStatus.setStarted(executionHistoryItem.getStarted());
		jobStatus.setStatus(executionHistoryItem.getStatus().getState().getValue());
		jobStatus.setUser(executionHistoryItem.getUser().getName());
		jobStatus.addResourceBundles(executionHistoryItem.getResourceBundles());
		if (executionHistoryItem.getComments() != null) {
			executionHistoryItem.getComments().forEach(jobStatus::addComment);
		}
		if (executionHistoryItem.getReports() != null) {
			executionHistoryItem.getReports().forEach(jobStatus::addReport);
		}
		return jobStatus;
	}

	public static ProcessFlowStatus convertToProcessFlow(ExecutionHistoryItem executionHistoryItem) {
		if (executionHistoryItem == null) {
			return null;
		}
		// The record id goes to the constructor, the record name becomes the process flow id, and
		// the item ID becomes the process number.
		final ProcessFlowStatus processFlowStatus = new ProcessFlowStatus(executionHistoryItem.getId());
		processFlowStatus.setProcessFlowId(executionHistoryItem.getName());
		processFlowStatus.setProcessNum(executionHistoryItem.getItemID());
		processFlowStatus.setFinished(executionHistoryItem.getFinished());
		processFlowStatus.setStarted(executionHistoryItem.getStarted());
		// Agent, user, status and activity statuses are optional for flows: each is copied only
		// when present, leaving the target field at its default otherwise.
		if (executionHistoryItem.getAgentRuntimeId() != null) {
			processFlowStatus.setAgentRuntimeId(executionHistoryItem.getAgentRuntimeId().getName());
		}
		if (executionHistoryItem.getUser() != null) {
			processFlowStatus.setStartedBy(executionHistoryItem.getUser().getName());
		}
		if (executionHistoryItem.getStatus() != null) {
			processFlowStatus.setState(executionHistoryItem.getStatus().getState().getValue());
		}
		if (executionHistoryItem.getActivitiesStatus() != null) {
			executionHistoryItem.getActivitiesStatus().forEach(processFlowStatus::addActivityStatus);
		}
		if (executionHistoryItem.getComments() != null) {
			executionHistoryItem.getComments().forEach(processFlowStatus::addComment);
		}

		return processFlowStatus;
	}
}

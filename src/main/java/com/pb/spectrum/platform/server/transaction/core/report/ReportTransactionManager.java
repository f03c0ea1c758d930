/*
 * Declares the report-side transaction operations on top of ReportTransactionProvider. It covers
 * registering a report for a job along with its configuration, running an arbitrary Select over
 * stored reports, removing one report by its id, and fetching or removing every report tied to a
 * job id. Failures surface as ReportTransactionException.
 */
package com.pb.spectrum.platform.server.transaction.core.report;

import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.transaction.api.report.Report;
import com.pb.spectrum.platform.server.transaction.api.report.ReportRegistration;
import com.pb.spectrum.platform.server.transaction.api.report.ReportTransactionException;
import com.pb.spectrum.platform.server.transaction.api.report.ReportTransactionProvider;

import java.util.List;
import java.util.Set;

public interface ReportTransactionManager extends ReportTransactionProvider {

    Report registerReport(String id, ReportRegistration reportRegistration, ReportConfiguration reportConfig) throws ReportTransactionException;

    List<Report> listReports(Select select) throws ReportTransactionException;

    Report removeReport(String id) throws ReportTransactionException;

    Set<Report> getReports(String jobId) throws ReportTransactionException;

    void removeReports(String jobId) throws ReportTransactionException;
}

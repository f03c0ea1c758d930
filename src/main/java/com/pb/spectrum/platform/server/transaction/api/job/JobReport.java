/*
 * Immutable pair of a report's registration and its configuration, which travel together when a
 * report is registered for a job.
 */
package com.pb.spectrum.platform.server.transaction.api.job;

import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.transaction.api.report.ReportRegistration;

public class JobReport {

    private final ReportRegistration reportRegistration;
    private final ReportConfiguration reportConfiguration;

    /**
     * Neither argument is checked, so either may be null.
     */
    public JobReport(ReportRegistration reportRegistration, ReportConfiguration reportConfiguration) {
        this.reportRegistration = reportRegistration;
        this.reportConfiguration = reportConfiguration;
    }

    public ReportRegistration getReportRegistration() {
        return reportRegistration;
    }

    public ReportConfiguration getReportConfiguration() {
        return reportConfiguration;
    }
}

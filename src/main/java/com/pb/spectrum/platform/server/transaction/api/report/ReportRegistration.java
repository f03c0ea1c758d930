/*
 * Carries one report and its origin (owner, name, output format, completion time, raw content, and
 * the producing job, stage and source) as plain mutable properties. No setter checks its value, so
 * each field is null until its setter runs and then holds whatever was last set.
 */
package com.pb.spectrum.platform.server.transaction.api.report;

import java.util.Date;

/**
 * A report a job produced, as handed in for storing and archiving.
 */
public class ReportRegistration {

    private String owner;
    private String name;
    private String outputFormat;
    private Date completed;
    private byte[] reportBytes;
    private String sourceStage;
    private String source;
    private String jobNumber;

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    public Date getCompleted() {
        return completed;
    }

    /**
     * Stores the given Date object itself; Date is mutable.
     */
    public void setCompleted(Date completed) {
        this.completed = completed;
    }

    public byte[] getReportBytes() {
        return reportBytes;
    }

    /**
     * Keeps the caller's array itself, not a copy, so later writes to that array show through
     * getReportBytes.
     */
    public void setReportBytes(byte[] reportBytes) {
        this.reportBytes = reportBytes;
    }

    public String getSourceStage() {
        return sourceStage;
    }

    public void setSourceStage(String sourceStage) {
        this.sourceStage = sourceStage;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getJobNumber() {
        return jobNumber;
    }

    public void setJobNumber(String jobNumber) {
        this.jobNumber = jobNumber;
    }
}

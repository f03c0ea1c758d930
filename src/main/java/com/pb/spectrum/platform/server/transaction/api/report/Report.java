/*
 * Stored node that describes one generated report of a job: its id, owning job id, name, output
 * format, owner, completion time and a link to its ReportContents. The constructor sets every
 * field once, and there are no setters.
 */
package com.pb.spectrum.platform.server.transaction.api.report;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;
import java.util.Date;

@NodeEntity(name = "Report")
public class Report implements Serializable {

    @Id
    private String id;
    private String jobId;
    private String name;
    private String outputFormat;
    private String owner;
    private Date completed;
    /**
     * The report bytes sit in a separate ReportContents node that this field references.
     */
    private ReportContents contents;

    public Report(String id, String jobId, String name, String outputFormat, String owner, Date completed,
                  ReportContents contents) {
        this.id = id;
        this.jobId = jobId;
        this.name = name;
        this.outputFormat = outputFormat;
        this.owner = owner;
        this.completed = completed;
        this.contents = contents;
    }

    public String getId() {
        return id;
    }

    public String getJobId() {
        return jobId;
    }

    public String getName() {
        return name;
    }

    public String getOutputFormat() {
        return outputFormat;
    }
}

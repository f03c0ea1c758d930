package com.pb.spectrum.platform.server.transaction.api.report;

import java.io.Serializable;

/**
 * Names a stored report on the history of its job.
 */
public class ReportDescriptor implements Serializable {

    private final String id;
    private final String name;
    private final String outputFormat;

    public ReportDescriptor(String id, String name, String outputFormat) {
        this.id = id;
        this.name = name;
        this.outputFormat = outputFormat;
    }

    public String getId() {
        return id;
    }
}

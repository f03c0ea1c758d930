package com.pb.spectrum.platform.server.transaction.core.job.impl;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

/**
 * The definition a job was created with, stored under the job id.
 */
@NodeEntity(name = "JobSnapshot")
public class JobSnapshot implements Serializable {

    @Id
    private String id;
    private byte[] contents;

    public JobSnapshot(String id, byte[] contents) {
        this.id = id;
        this.contents = contents;
    }

    public byte[] getContents() {
        return contents;
    }
}

/*
 * Stored node that holds the saved contents of a process flow as raw bytes, keyed by its string
 * id; both fields are fixed at construction.
 */
package com.pb.spectrum.platform.server.transaction.api.processflow;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

@NodeEntity(name = "ProcessFlowSnapshot")
public class ProcessFlowSnapshot implements Serializable {

    @Id
    private String id;
    private byte[] contents;

    public ProcessFlowSnapshot(String id, byte[] contents) {
        this.id = id;
        this.contents = contents;
    }

    /**
     * Returns the array itself, so writes into it change this snapshot's contents.
     */
    public byte[] getContents() {
        return contents;
    }
}

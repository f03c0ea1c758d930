/*
 * Stored node that holds the raw bytes of one report, keyed by its string id.
 */
package com.pb.spectrum.platform.server.transaction.api.report;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

@NodeEntity(name = "ReportContents")
public class ReportContents implements Serializable {

    @Id
    private String id;
    private byte[] contents;

    /**
     * @param contents null when the report is not kept
     */
    public ReportContents(String id, byte[] contents) {
        this.id = id;
        this.contents = contents;
    }

    /**
     * Returns the array itself, or null when the node was built without contents, so callers must
     * handle null.
     */
    public byte[] getContents() {
        return contents;
    }
}

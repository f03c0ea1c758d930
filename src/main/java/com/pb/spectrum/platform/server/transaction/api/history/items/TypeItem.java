/*
 * Stored node that wraps a FlowType, which is also its @Id key. The key can therefore take only
 * JOB or PROCESS_FLOW, or null.
 */
package com.pb.spectrum.platform.server.transaction.api.history.items;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.platform.server.transaction.api.history.types.FlowType;

import java.io.Serializable;

@NodeEntity(name = "TypeItem")
public class TypeItem implements Serializable {

    @Id
    private FlowType type;

    public TypeItem(FlowType type) {
        this.type = type;
    }

    public FlowType getType() {
        return type;
    }
}

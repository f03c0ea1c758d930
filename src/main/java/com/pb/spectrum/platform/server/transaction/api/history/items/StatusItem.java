/*
 * Stored node that wraps a FlowState, which is also its @Id key. The key can therefore take only
 * the seven FlowState constants, or null.
 */
package com.pb.spectrum.platform.server.transaction.api.history.items;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.platform.server.transaction.api.history.types.FlowState;

import java.io.Serializable;

@NodeEntity(name = "StatusItem")
public class StatusItem implements Serializable {

    @Id
    private FlowState state;

    public StatusItem(FlowState state) {
        this.state = state;
    }

    public FlowState getState() {
        return state;
    }
}

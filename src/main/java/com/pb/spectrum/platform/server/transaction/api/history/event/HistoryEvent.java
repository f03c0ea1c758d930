package com.pb.spectrum.platform.server.transaction.api.history.event;

import com.pb.spectrum.platform.server.transaction.api.history.types.FlowState;

import java.util.Date;

/**
 * A change to the history item with the given id; state and timestamp are null for the kinds that
 * carry none.
 */
public abstract class HistoryEvent {

    private final String itemId;
    private final FlowState itemState;
    private final Date timestamp;

    protected HistoryEvent(String itemId, FlowState itemState, Date timestamp) {
        this.itemId = itemId;
        this.itemState = itemState;
        this.timestamp = timestamp;
    }

    public String getItemId() {
        return itemId;
    }

    public FlowState getItemState() {
        return itemState;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}

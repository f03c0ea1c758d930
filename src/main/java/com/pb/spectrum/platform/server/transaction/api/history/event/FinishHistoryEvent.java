/*
 * Event that ends a history item with a final state, closing comments and a finish time.
 */
package com.pb.spectrum.platform.server.transaction.api.history.event;

import com.pb.spectrum.platform.server.transaction.api.history.types.FlowState;

import java.util.Date;
import java.util.List;

public class FinishHistoryEvent extends HistoryEvent {

    private final List<String> comments;

    /**
     * Finished now.
     */
    public FinishHistoryEvent(String itemId, FlowState itemState, List<String> comments) {
        this(itemId, itemState, comments, new Date());
    }

    /**
     * The comments list is kept as passed, without a copy or a null check, so getComments returns
     * that same list.
     */
    public FinishHistoryEvent(String itemId, FlowState itemState, List<String> comments, Date timestamp) {
        super(itemId, itemState, timestamp);
        this.comments = comments;
    }

    public List<String> getComments() {
        return comments;
    }
}

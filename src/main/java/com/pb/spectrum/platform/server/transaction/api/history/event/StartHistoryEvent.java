/*
 * Event that marks a history item as started; it holds only the base id, state and timestamp, with
 * no fields of its own.
 */
package com.pb.spectrum.platform.server.transaction.api.history.event;

import com.pb.spectrum.platform.server.transaction.api.history.types.FlowState;

import java.util.Date;

public class StartHistoryEvent extends HistoryEvent {

    public StartHistoryEvent(String itemId, FlowState itemState, Date timestamp) {
        super(itemId, itemState, timestamp);
    }
}

/*
 * Event that marks one activity of a history item as complete, carrying the item state and time
 * together with the activity's return code and comment.
 */
package com.pb.spectrum.platform.server.transaction.api.history.event;

import com.pb.spectrum.platform.server.transaction.api.history.types.FlowState;

import java.util.Date;

public class CompleteActivityHistoryEvent extends HistoryEvent {

    private final String activityId;
    private final int returnCode;
    private final String comment;

    public CompleteActivityHistoryEvent(String itemId, String activityId, FlowState itemState, Date timestamp,
                                        int returnCode, String comment) {
        // The item state and timestamp go to the base event; the activity id, return code and
        // comment stay on this event.
        super(itemId, itemState, timestamp);
        this.activityId = activityId;
        this.returnCode = returnCode;
        this.comment = comment;
    }

    public String getActivityId() {
        return activityId;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getComment() {
        return comment;
    }
}

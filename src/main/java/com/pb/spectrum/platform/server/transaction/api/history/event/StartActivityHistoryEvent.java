/*
 * Event that records the start of one activity within a history item, carrying the activity's
 * status object.
 */
package com.pb.spectrum.platform.server.transaction.api.history.event;

import com.pb.spectrum.platform.server.transaction.api.processflow.ActivityStatus;

public class StartActivityHistoryEvent extends HistoryEvent {

    private final ActivityStatus activityStatus;

    public StartActivityHistoryEvent(String itemId, ActivityStatus activityStatus) {
        // State and timestamp are null, so any start time travels inside the ActivityStatus.
        super(itemId, null, null);
        this.activityStatus = activityStatus;
    }

    public ActivityStatus getActivityStatus() {
        return activityStatus;
    }
}

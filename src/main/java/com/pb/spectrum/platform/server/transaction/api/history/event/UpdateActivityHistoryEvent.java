package com.pb.spectrum.platform.server.transaction.api.history.event;

/**
 * Sets the type and child item of an activity, found by its activity id or, when that is null, by
 * its child item id.
 */
public class UpdateActivityHistoryEvent extends HistoryEvent {

    private final String activityId;
    private final String activityType;
    private final String childId;

    public UpdateActivityHistoryEvent(String itemId, String activityId, String activityType, String childId) {
        super(itemId, null, null);
        this.activityId = activityId;
        this.activityType = activityType;
        this.childId = childId;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getActivityType() {
        return activityType;
    }

    public String getChildId() {
        return childId;
    }
}

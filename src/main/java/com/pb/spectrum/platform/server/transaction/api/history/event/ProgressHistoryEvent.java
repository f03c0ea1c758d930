/*
 * Event that reports the record counts of a history item.
 */
package com.pb.spectrum.platform.server.transaction.api.history.event;

import java.util.Date;

/**
 * Records counted since the previous progress event of the item; timestamped now.
 */
public class ProgressHistoryEvent extends HistoryEvent {

    private final long recordsSucceeded;
    private final long recordsFailed;
    private final long recordsMalformed;

    public ProgressHistoryEvent(String itemId, long recordsSucceeded, long recordsFailed, long recordsMalformed) {
        // The event carries no state, and its timestamp is taken when the event is built, not when
        // it is handled.
        super(itemId, null, new Date());
        this.recordsSucceeded = recordsSucceeded;
        this.recordsFailed = recordsFailed;
        this.recordsMalformed = recordsMalformed;
    }

    public long getRecordsSucceeded() {
        return recordsSucceeded;
    }

    public long getRecordsFailed() {
        return recordsFailed;
    }

    public long getRecordsMalformed() {
        return recordsMalformed;
    }

    /**
     * The sum of the three counters; for example, 90 succeeded, 7 failed and 3 malformed give 100.
     */
    public long getRecordsProcessed() {
        return recordsSucceeded + recordsFailed + recordsMalformed;
    }
}

/* Stands in for the platform's date, which is not in this repo. */
package com.pb.spectrum.api.datetime;

/** An instant, in milliseconds since the epoch. */
public class Date {

    private final long milliSeconds;

    /** Now. */
    public Date() {
        this(System.currentTimeMillis());
    }

    private Date(long milliSeconds) {
        this.milliSeconds = milliSeconds;
    }

    public Date minus(Timespan timespan) {
        return new Date(milliSeconds - timespan.getTimeInMilliSeconds());
    }

    public long getTimeInMilliSeconds() {
        return milliSeconds;
    }
}

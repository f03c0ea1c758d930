/* Stands in for the platform's timespan, which is not in this repo. */
package com.pb.spectrum.api.datetime;

/** A length of time. */
public class Timespan {

    private final long milliSeconds;

    public Timespan(int days, int hours, int minutes, double seconds) {
        this.milliSeconds = ((days * 24L + hours) * 60L + minutes) * 60000L + Math.round(seconds * 1000.0);
    }

    public long getTimeInMilliSeconds() {
        return milliSeconds;
    }
}

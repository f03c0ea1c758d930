/* Stands in for the platform's scheduling exception, which is not in this repo. */
package com.pb.spectrum.api.scheduling;

public class ScheduleException extends Exception {

    public ScheduleException(String message, Throwable cause) {
        super(message, cause);
    }
}

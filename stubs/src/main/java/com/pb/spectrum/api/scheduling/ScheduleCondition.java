/* Stands in for the platform's schedule condition, which is not in this repo. */
package com.pb.spectrum.api.scheduling;

/** When a task runs: a cron expression of six fields, seconds first. */
public class ScheduleCondition {

    private String cronExpression;

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }
}

/* Stands in for the platform's task schedule, which is not in this repo. */
package com.pb.spectrum.platform.server.runtime.api.scheduling;

import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;

public class TaskSchedule {

    private final GeneralTask task;
    private final ScheduleCondition condition;

    public TaskSchedule(GeneralTask task, ScheduleCondition condition, boolean flag) {
        this.task = task;
        this.condition = condition;
    }

    public GeneralTask getTask() {
        return task;
    }

    public ScheduleCondition getCondition() {
        return condition;
    }
}

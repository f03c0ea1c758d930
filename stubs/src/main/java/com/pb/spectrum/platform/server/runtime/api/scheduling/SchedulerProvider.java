/* Stands in for the platform's scheduler, which is not in this repo. */
package com.pb.spectrum.platform.server.runtime.api.scheduling;

import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

/** Runs each scheduled task's Archivable on its cron expression; one schedule per task. */
public class SchedulerProvider {
    private static final Log log = LogFactory.getLog(SchedulerProvider.class);

    private final Map<GeneralTask, ScheduledFuture<?>> futures = new HashMap<>();
    private final Map<GeneralTask, String> cronExpressions = new HashMap<>();
    private ThreadPoolTaskScheduler scheduler;

    public void start() {
        scheduler = new ThreadPoolTaskScheduler();
        scheduler.setThreadNamePrefix("scheduler-");
        scheduler.initialize();
    }

    public synchronized void stop() {
        futures.clear();
        cronExpressions.clear();
        scheduler.shutdown();
    }

    /** Schedules the task on the schedule's cron expression, replacing an earlier schedule of the task. */
    public synchronized void addTask(TaskSchedule schedule) throws ScheduleException {
        final GeneralTask task = schedule.getTask();
        String cronExpression = schedule.getCondition().getCronExpression();
        CronTrigger trigger;
        try {
            trigger = new CronTrigger(cronExpression);
        } catch (IllegalArgumentException e) {
            throw new ScheduleException("Invalid cron expression " + cronExpression + ": " + e.getMessage(), e);
        }
        deleteTask(task);
        futures.put(task, scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    task.getArchivable().archive();
                } catch (Exception e) {
                    log.error("Scheduled task failed", e);
                }
            }
        }, trigger));
        cronExpressions.put(task, cronExpression);
    }

    public synchronized void deleteTask(GeneralTask task) {
        ScheduledFuture<?> future = futures.remove(task);
        if (future != null) {
            future.cancel(false);
        }
        cronExpressions.remove(task);
    }

    /** The cron expression the task is scheduled on, or null when it is not scheduled. */
    public synchronized String getCronExpression(GeneralTask task) {
        return cronExpressions.get(task);
    }
}

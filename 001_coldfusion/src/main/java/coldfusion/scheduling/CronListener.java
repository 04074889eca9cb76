package coldfusion.scheduling;

import coldfusion.log.CFLogs;
import coldfusion.runtime.Cast;

import java.time.LocalDate;
import java.time.ZoneId;

import org.quartz.JobExecutionContext;

import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Trigger;
import org.quartz.TriggerListener;

/**
 * Follows the scheduler's jobs and triggers: with the scheduler's log flag on, each run, its end
 * and each misfire go to the scheduler log; a failed run is logged always.
 */
public class CronListener implements JobListener, TriggerListener {

    private final String name;

    public CronListener(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A job without task settings is logged under its Quartz job key.
     */
    private static String task(JobExecutionContext context) {
        ScheduleTagData task = (ScheduleTagData) context.getMergedJobDataMap().get("metadata");
        return task == null ? context.getJobDetail().getKey().toString() : task.getTask();
    }

    public void jobToBeExecuted(JobExecutionContext context) {
        if (CronServiceImpl._logFlag) {
            CFLogs.SCHEDULER_LOG.info("[" + task(context) + "] Executing at " + context.getFireTime());
        }
    }

    public void jobExecutionVetoed(JobExecutionContext context) {
        if (CronServiceImpl._logFlag) {
            CFLogs.SCHEDULER_LOG.info("[" + task(context) + "] Execution vetoed at " + context.getFireTime());
        }
    }

    public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
        // A failure is logged even with the log flag off; CronJob's message already begins with
        // "[task]".
        if (jobException != null) {
            CFLogs.SCHEDULER_LOG.error(jobException.getMessage());
        } else if (CronServiceImpl._logFlag) {
            CFLogs.SCHEDULER_LOG.info("[" + task(context) + "] Task completed in " + context.getJobRunTime() + " ms");
        }
    }

    public void triggerFired(Trigger trigger, JobExecutionContext context) {
    }

    /** A run on a day the task excludes (a comma-separated list of dates and "date to date" ranges) is vetoed. */
    public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
        // Returning true here makes Quartz skip the run and call jobExecutionVetoed.
        ScheduleTagData task = (ScheduleTagData) context.getMergedJobDataMap().get("metadata");
        String exclude = task == null ? null : task.getExclude();
        // Today and each excluded day are both taken in the JVM's default zone, so the comparison
        // switches at local midnight.
        LocalDate today = LocalDate.now();
        for (String item : exclude == null ? new String[0] : exclude.split(",")) {
            // "to" is matched in any case; a single date gives a one-element range whose start and
            // end are both that date.
            String[] range = item.trim().split("(?i)\\s+to\\s+");
            // A blank item, as from a trailing comma, is skipped; both ends of a range are
            // inclusive.
            if (range[0].length() > 0 && !today.isBefore(day(range[0])) && !today.isAfter(day(range[range.length - 1]))) {
                return true;
            }
        }
        return false;
    }

    private static LocalDate day(String date) {
        // Only the calendar day counts; the time of day is dropped.
        return Cast._Date(date).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public void triggerMisfired(Trigger trigger) {
        if (CronServiceImpl._logFlag) {
            CFLogs.SCHEDULER_LOG.info("[" + trigger.getKey() + "] Misfired");
        }
    }

    public void triggerComplete(Trigger trigger, JobExecutionContext context, Trigger.CompletedExecutionInstruction instruction) {
    }
}

package coldfusion.scheduling;

import org.quartz.JobExecutionContext;

import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Trigger;
import org.quartz.TriggerListener;

/**
 * Follows the scheduler's jobs and triggers.
 */
public class CronListener implements JobListener, TriggerListener {

    private final String name;

    public CronListener(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void jobToBeExecuted(JobExecutionContext context) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void jobExecutionVetoed(JobExecutionContext context) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void triggerFired(Trigger trigger, JobExecutionContext context) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void triggerMisfired(Trigger trigger) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void triggerComplete(Trigger trigger, JobExecutionContext context, Trigger.CompletedExecutionInstruction instruction) {
        throw new UnsupportedOperationException("not written yet");
    }
}

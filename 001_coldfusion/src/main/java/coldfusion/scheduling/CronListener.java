package coldfusion.scheduling;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Trigger;
import org.quartz.TriggerListener;

public class CronListener implements JobListener, TriggerListener {

    public CronListener(String arg0) {
    }

    public String getName() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void jobToBeExecuted(JobExecutionContext arg0) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void jobExecutionVetoed(JobExecutionContext arg0) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void jobWasExecuted(JobExecutionContext arg0, JobExecutionException arg1) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void triggerFired(Trigger arg0, JobExecutionContext arg1) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean vetoJobExecution(Trigger arg0, JobExecutionContext arg1) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void triggerMisfired(Trigger arg0) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void triggerComplete(Trigger arg0, JobExecutionContext arg1, org.quartz.Trigger$CompletedExecutionInstruction arg2) {
        throw new UnsupportedOperationException("not written yet");
    }
}

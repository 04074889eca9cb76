package coldfusion.scheduling;

import coldfusion.runtime.NeoException;

/**
 * A scheduled task of that name does not exist.
 */
public class SchedulingNoSuchTaskException extends NeoException {

    /**
     * The task name exactly as the caller gave it.
     */
    public String task;

    public SchedulingNoSuchTaskException(String task) {
        this.task = task;
    }
}

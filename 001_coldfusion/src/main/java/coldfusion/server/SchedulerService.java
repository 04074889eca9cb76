package coldfusion.server;

/**
 * Runs tasks at a given time and at shutdown.
 */
public interface SchedulerService {

    /**
     * when is an absolute time in milliseconds since the epoch, not a delay. A time already past
     * runs the task at once.
     */
    void schedule(Runnable task, long when);

    /**
     * Shutdown tasks run once, in the order they were added, when the service stops.
     */
    void scheduleForShutDown(Runnable task);
}

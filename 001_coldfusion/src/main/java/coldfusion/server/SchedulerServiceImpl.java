package coldfusion.server;

import coldfusion.log.CFLogs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The scheduler service: runs a task once at a given time (milliseconds since the epoch) on its
 * own thread, and the shutdown tasks when the service stops.
 */
public class SchedulerServiceImpl extends ServiceBase implements SchedulerService {

    /**
     * Guarded by this. stop empties it, so a second stop runs no shutdown task again.
     */
    private final List<Runnable> shutDownTasks = new ArrayList<Runnable>();
    private ScheduledExecutorService executor;

    public synchronized void start() throws ServiceException {
        // One thread runs every scheduled task in turn, so a slow task delays the ones due after
        // it. The thread is a daemon and does not keep the JVM alive.
        executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "scheduler");
                t.setDaemon(true);
                return t;
            }
        });
        // The executor exists before super.start calls load, so anything load schedules finds it.
        super.start();
    }

    public void stop() throws ServiceException {
        List<Runnable> tasks;
        synchronized (this) {
            // The tasks are copied and the lock is dropped before they run. A shutdown task that
            // blocks or calls back into this service then does not hold the lock.
            tasks = new ArrayList<Runnable>(shutDownTasks);
            shutDownTasks.clear();
            if (executor != null) {
                // Pending tasks are dropped without running, and a running one is interrupted.
                executor.shutdownNow();
                executor = null;
            }
        }
        for (Runnable task : tasks) {
            run(task);
        }
        super.stop();
    }

    public synchronized void schedule(final Runnable task, long when) {
        // The delay is the time left and is never negative: a task due 1500 ms ago gets delay 0.
        executor.schedule(new Runnable() {
            public void run() {
                SchedulerServiceImpl.run(task);
            }
        }, Math.max(0, when - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    }

    public synchronized void scheduleForShutDown(Runnable task) {
        shutDownTasks.add(task);
    }

    /** A failing task is logged; the others still run. */
    private static void run(Runnable task) {
        // Only RuntimeException is caught. An Error escapes, and in stop it ends the loop before
        // the remaining shutdown tasks run.
        try {
            task.run();
        } catch (RuntimeException e) {
            CFLogs.SERVER_LOG.error(e);
        }
    }
}

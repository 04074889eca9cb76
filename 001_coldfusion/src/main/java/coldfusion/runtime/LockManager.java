package coldfusion.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Named read/write locks shared by the whole server.
 */
public class LockManager {

    private static final LockManager instance = new LockManager();

    /** Each named lock and the number of threads holding or waiting for it; dropped at none. */
    private final Map<String, ReentrantReadWriteLock> locks = new HashMap<String, ReentrantReadWriteLock>();
    /**
     * users counts holders plus waiters for each name. Both maps are guarded by this object's
     * monitor.
     */
    private final Map<String, Integer> users = new HashMap<String, Integer>();

    /** The server's one lock manager. */
    public static LockManager get() {
        return instance;
    }

    /**
     * Adds change to the count for name and returns its lock, making the lock on first use. At a
     * count of 0 both entries go, so the next request gets a new lock.
     */
    private synchronized ReentrantReadWriteLock use(String name, int change) {
        ReentrantReadWriteLock lock = locks.get(name);
        if (lock == null) {
            lock = new ReentrantReadWriteLock();
            locks.put(name, lock);
        }
        Integer n = users.get(name);
        int count = (n == null ? 0 : n.intValue()) + change;
        if (count <= 0) {
            locks.remove(name);
            users.remove(name);
        } else {
            users.put(name, Integer.valueOf(count));
        }
        return lock;
    }

    /**
     * Waits up to timeout milliseconds for the named lock: a shared one when readOnly, else an
     * exclusive one. Past the timeout it throws InterruptedException.
     */
    public void requestNamedLock(String name, boolean readOnly, long timeout) throws InterruptedException {
        // The count rises before waiting, so the lock is not dropped while this thread waits for
        // it.
        ReentrantReadWriteLock lock = use(name, 1);
        boolean got = false;
        try {
            got = (readOnly ? (java.util.concurrent.locks.Lock) lock.readLock() : lock.writeLock()).tryLock(timeout, TimeUnit.MILLISECONDS);
        } finally {
            // On timeout or interrupt, the count taken above is given back.
            if (!got) {
                use(name, -1);
            }
        }
        if (!got) {
            // A timeout is reported the same way as an interrupt while waiting.
            throw new InterruptedException("Timed out after " + timeout + " ms waiting for the lock " + name);
        }
    }

    /** Releases a lock the current thread holds; a lock it does not hold (a request that timed out) is left alone. */
    public void releaseNamedLock(String name, boolean readOnly) {
        ReentrantReadWriteLock lock;
        synchronized (this) {
            lock = locks.get(name);
            // Holding the monitor keeps use() from dropping the lock between this lookup and the
            // unlock. getReadHoldCount counts the current thread's read holds only.
            if (lock == null || (readOnly ? lock.getReadHoldCount() == 0 : !lock.isWriteLockedByCurrentThread())) {
                return;
            }
            if (readOnly) {
                lock.readLock().unlock();
            } else {
                lock.writeLock().unlock();
            }
            use(name, -1);
        }
    }
}

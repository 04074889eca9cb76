package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The lock object a cflock with neither NAME nor SCOPE gets: the compiler makes one static
 * instance of this class per such tag. acquire takes the lock of a cflock: this one, or the
 * server's named lock (LockManager) of its name or scope.
 */
public class RWLock extends ReentrantReadWriteLock {
    private static final long serialVersionUID = 1L;

    /** A cflock that did not get its lock within its timeout. */
    public static class LockTimeoutException extends AdvancedCFException {
        private static final long serialVersionUID = 1L;

        private final String detail;

        public LockTimeoutException(String lockName, Object timeout) {
            msg = "A timeout occurred while attempting to lock " + lockName + ".";
            detail = "The lock was not obtained within " + Cast._String(timeout) + " seconds.";
        }

        public String getDetail() {
            return detail;
        }

        public String getType() {
            return "Lock";
        }
    }

    /**
     * Waits for the lock of a cflock (generated: its RWLock, else the named lock of name or of the
     * scope; type readonly for a shared lock) at most timeout seconds (none: no limit). The result
     * releases it; null when it timed out and throwOnTimeout is false, else a timeout is an error.
     */
    public static Runnable acquire(Object generated, String name, String scope, Object timeout, String type,
                                   Object throwOnTimeout) throws InterruptedException {
        // Any type other than "readonly", null included, takes the exclusive (write) lock.
        final boolean readOnly = "readonly".equalsIgnoreCase(type);
        // The timeout is in seconds and may be fractional: 2.5 gives 2500 ms. A null timeout gives
        // Long.MAX_VALUE, which means no limit.
        long ms = timeout == null ? Long.MAX_VALUE : (long) (Cast._double(timeout) * 1000);
        String lockName;
        Runnable release;
        if (generated instanceof RWLock) {
            RWLock rw = (RWLock) generated;
            final Lock lock = readOnly ? rw.readLock() : rw.writeLock();
            lockName = "the lock of this cflock";
            // tryLock returns false on timeout, and release stays null to mark it. An interrupt
            // while waiting is thrown from here.
            release = lock.tryLock(ms, TimeUnit.MILLISECONDS) ? lock::unlock : null;
        } else {
            if (scope != null) {
                FusionContext fc = FusionContext.getCurrent();
                // A SERVER lock is one per server. Other scopes add the application name, so each
                // application gets its own lock.
                String app = fc == null || "server".equalsIgnoreCase(scope) ? null : fc.getApplicationName();
                // a session lock is one of the request's session (its sessionid names the application too)
                java.util.Map session = "session".equalsIgnoreCase(scope) && fc != null && fc.pageContext != null
                        ? fc.pageContext.getScope("SESSION") : null;
                lockName = "the " + scope.toUpperCase() + " scope";
                // For example, APPLICATION in application "myApp" gives "cflock scope APPLICATION
                // myApp". The lower-case "scope" keeps these keys apart from upper-cased named
                // locks.
                name = "cflock scope " + scope.toUpperCase() + (app == null ? "" : " " + app)
                        + (session == null ? "" : " " + session.get("sessionid"));
            } else {
                lockName = name;
                // Names are upper-cased, so "a" and "A" share the lock "cflock A".
                name = "cflock " + name.toUpperCase();
            }
            final String key = name;
            try {
                LockManager.get().requestNamedLock(key, readOnly, ms);
                release = () -> LockManager.get().releaseNamedLock(key, readOnly);
            } catch (InterruptedException timedOut) {
                // Here an InterruptedException counts as a timeout unless the thread's interrupt
                // flag is still set. In that case it is passed on.
                if (Thread.currentThread().isInterrupted()) {
                    throw timedOut;
                }
                release = null;
            }
        }
        // When throwOnTimeout is not given (null), a timeout is thrown.
        if (release == null && (throwOnTimeout == null || Cast._boolean(throwOnTimeout))) {
            throw new LockTimeoutException(lockName, timeout);
        }
        return release;
    }
}

package coldfusion.runtime;

/**
 * Named read/write locks shared by the whole server.
 */
public class LockManager {

    private static final LockManager instance = new LockManager();

    /** The server's one lock manager. */
    public static LockManager get() {
        return instance;
    }

    /**
     * Waits up to timeout milliseconds for the named lock: a shared one when readOnly, else an
     * exclusive one.
     */
    public void requestNamedLock(String name, boolean readOnly, long timeout) throws InterruptedException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void releaseNamedLock(String name, boolean readOnly) {
        throw new UnsupportedOperationException("not written yet");
    }
}

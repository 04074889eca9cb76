package coldfusion.runtime;

/**
 * Named read/write locks shared by the whole server.
 */
public class LockManager {

    public static LockManager get() {
        throw new UnsupportedOperationException("not written yet");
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

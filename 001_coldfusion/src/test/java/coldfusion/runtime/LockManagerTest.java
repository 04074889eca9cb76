package coldfusion.runtime;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The named locks of the login tokens: a held write lock makes others wait until their timeout. */
public class LockManagerTest {

    @Test
    public void aHeldWriteLockTimesOutOtherThreadsAndReleaseIgnoresLocksNotHeld() throws Exception {
        final LockManager locks = LockManager.get();
        final String[] result = new String[1];
        // The main thread holds "k" first. The other thread's request must wait its 50 ms and end
        // in InterruptedException.
        locks.requestNamedLock("k", false, 100);
        Thread other = new Thread(() -> {
            try {
                locks.requestNamedLock("k", true, 50);
                result[0] = "got it";
            } catch (InterruptedException expected) {
                // This thread never got the lock, so this release must be ignored and must leave
                // the main thread's hold in place.
                locks.releaseNamedLock("k", true);
                result[0] = "timed out";
            }
        });
        other.start();
        other.join();
        assertEquals("timed out", result[0]);
        locks.releaseNamedLock("k", false);
        // Once the main thread has released "k", the same request succeeds within its timeout.
        locks.requestNamedLock("k", true, 50);
        locks.releaseNamedLock("k", true);
    }
}

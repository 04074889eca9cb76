package coldfusion.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * A lock on a file shared with other processes, held through a lock file beside it (the file's
 * name with ".lock" added). obtain waits until no other process holds it.
 */
public class FileLock {

    private final String dir;
    private final String name;
    private RandomAccessFile lockFile;
    private java.nio.channels.FileLock lock;

    public FileLock(String dir, String name) {
        this.dir = dir;
        this.name = name;
    }

    /**
     * Blocks until no other process holds the lock file. Mode "rw" creates the lock file when it
     * is missing.
     */
    public synchronized void obtain() throws IOException {
        lockFile = new RandomAccessFile(new File(dir, name + ".lock"), "rw");
        FileChannel channel = lockFile.getChannel();
        try {
            lock = channel.lock();
        } catch (IOException | RuntimeException e) {
            // Closing on any failure leaves no handle open. An overlapping lock already held in
            // this JVM fails unchecked, which is why RuntimeException is caught too.
            lockFile.close();
            lockFile = null;
            throw e;
        }
    }

    /** Releases a lock obtained; without one it does nothing. */
    public synchronized void release() {
        try {
            if (lock != null) {
                lock.release();
            }
            if (lockFile != null) {
                lockFile.close();
            }
        } catch (IOException e) {
            // the lock goes with the closed file
        } finally {
            // These are cleared in finally, so a second release, or one after a failed close, does
            // nothing.
            lock = null;
            lockFile = null;
        }
    }
}

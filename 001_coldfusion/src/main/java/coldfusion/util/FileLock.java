package coldfusion.util;

import java.io.IOException;

/**
 * A lock on a file shared with other processes, held through a lock file beside it.
 */
public class FileLock {

    private final String dir;
    private final String name;

    public FileLock(String dir, String name) {
        this.dir = dir;
        this.name = name;
    }

    public void obtain() throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void release() {
        throw new UnsupportedOperationException("not written yet");
    }
}

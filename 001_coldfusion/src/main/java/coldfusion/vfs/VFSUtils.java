package coldfusion.vfs;

import java.util.Map;

/**
 * Size and use of the in-memory file system.
 */
public class VFSUtils {

    /** The in-memory file system's limits and use for the current application. */
    public static Map getVFSMetaData() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The same over all applications. */
    public static Map getGlobalVFSMetaData() {
        throw new UnsupportedOperationException("not written yet");
    }
}

package coldfusion.vfs;

import org.apache.commons.vfs2.FileSystemOptions;

/**
 * The file-system options a scheme needs (credentials and settings of remote stores).
 */
public class VFSFileSystemOptionFactory {

    public static FileSystemOptions getFileSystemOptions(String scheme, String path) {
        throw new UnsupportedOperationException("not written yet");
    }
}

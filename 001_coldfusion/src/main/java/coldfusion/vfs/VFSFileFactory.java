package coldfusion.vfs;

import coldfusion.tagext.io.FileTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.provider.UriParser;

/**
 * Gives a File, or a VFile for a virtual path (ram:// and the remote schemes).
 */
public class VFSFileFactory {

    /**
     * True when the path names a virtual file: it starts with a scheme of two letters or more
     * (so a drive letter such as "c:" is no scheme) that the VFS manager serves, "file" excepted.
     */
    public static boolean checkIfVFile(String path) {
        String scheme = UriParser.extractScheme(path);
        if (scheme == null || scheme.length() < 2 || scheme.equalsIgnoreCase("file")) {
            return false;
        }
        return VFile.isSchemeSupported(scheme);
    }

    /**
     * A plain File unless the path names a virtual file. When VFS cannot resolve the path, the
     * FileSystemException comes out as a SingleFileOperationException for "resolve" that carries
     * the path.
     */
    public static File getFileObject(String path) {
        if (!checkIfVFile(path)) {
            return new File(path);
        }
        try {
            return new VFile(path);
        } catch (FileSystemException e) {
            throw new FileTag.SingleFileOperationException("resolve", e, path);
        }
    }

    public static File getFileObject(String parent, String child) {
        if (!checkIfVFile(parent)) {
            return new File(parent, child);
        }
        return getFileObject(parent.endsWith("/") ? parent + child : parent + "/" + child);
    }

    public static File getFileObject(File parent, String child) {
        if (parent instanceof VFile) {
            // The child of a VFile is built from the parent's path string, so it goes through the
            // virtual-path test again instead of becoming a java.io.File child.
            return getFileObject(parent.getAbsolutePath(), child);
        }
        return new File(parent, child);
    }

    public static InputStream getInputStream(String path) throws FileNotFoundException {
        return getInputStream(getFileObject(path));
    }

    /** A stream of the file: a VFile's through its file system, a plain file's from disk. */
    public static InputStream getInputStream(File file) throws FileNotFoundException {
        if (file instanceof VFile) {
            try {
                return ((VFile) file).getInputStream();
            } catch (IOException e) {
                // The signature allows only FileNotFoundException, so the VFS IOException is
                // wrapped in one that keeps it as the cause. The cast is needed because initCause
                // returns Throwable.
                throw (FileNotFoundException) new FileNotFoundException(file.getPath()).initCause(e);
            }
        }
        return new FileInputStream(file);
    }

    public static OutputStream getOutputStream(String path) throws FileNotFoundException {
        return getOutputStream(getFileObject(path));
    }

    /** A stream writing the file anew: a VFile's through its file system, a plain file's to disk. */
    public static OutputStream getOutputStream(File file) throws FileNotFoundException {
        if (file instanceof VFile) {
            try {
                return ((VFile) file).getOutputStream();
            } catch (IOException e) {
                throw (FileNotFoundException) new FileNotFoundException(file.getPath()).initCause(e);
            }
        }
        return new FileOutputStream(file);
    }
}

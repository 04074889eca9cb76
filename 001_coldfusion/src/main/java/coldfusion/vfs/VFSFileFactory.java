package coldfusion.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gives a File, or a VFile for a virtual path (ram:// and the remote schemes).
 */
public class VFSFileFactory {

    /** True when the path names a virtual file. */
    public static boolean checkIfVFile(String path) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static File getFileObject(String path) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static File getFileObject(String parent, String child) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static File getFileObject(File parent, String child) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static InputStream getInputStream(String path) throws FileNotFoundException {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A stream of the file: a VFile's through its file system, a plain file's from disk. */
    public static InputStream getInputStream(File file) throws FileNotFoundException {
        if (file instanceof VFile) {
            try {
                return ((VFile) file).getInputStream();
            } catch (IOException e) {
                throw (FileNotFoundException) new FileNotFoundException(file.getPath()).initCause(e);
            }
        }
        return new FileInputStream(file);
    }

    public static OutputStream getOutputStream(String path) throws FileNotFoundException {
        throw new UnsupportedOperationException("not written yet");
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

package coldfusion.tagext.io;

import java.io.File;
import java.io.FileFilter;

import net.lingala.zip4j.model.FileHeader;

/**
 * The entries a cfzip or cfzipparam takes: by a file name filter, under an entry path,
 * recursing into directories or not.
 */
public class ZipFilter implements FileFilter {

    public ZipFilter(String filter, String entrypath, boolean recurse) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean accept(File file) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean accept(FileHeader entry) {
        throw new UnsupportedOperationException("not written yet");
    }
}

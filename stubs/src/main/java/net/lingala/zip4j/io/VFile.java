// Stand-in for a zip4j class of a version no registry serves: zip4j 1.3.3 has no
// net.lingala.zip4j.io.VFile. It is the java.io.File that ZipTag hands zip4j for a file of a
// virtual file system. zip4j 1.3.3 reads and writes through the path only, so this names the
// file on disk of an object of a local file system (VFS's replica of a local object is the file
// itself); an object of any other file system is refused, as zip4j 1.3.3 cannot reach it.
package net.lingala.zip4j.io;

import java.io.File;

import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.provider.local.LocalFileSystem;

public class VFile extends File {
    private static final long serialVersionUID = 1L;

    public VFile(FileObject fileObject) throws ZipException {
        super(localPath(fileObject));
    }

    private static String localPath(FileObject fileObject) throws ZipException {
        if (!(fileObject.getFileSystem() instanceof LocalFileSystem)) {
            throw new ZipException("zip4j reads and writes local files only: " + fileObject.getName().getURI());
        }
        try {
            return fileObject.getFileSystem().replicateFile(fileObject, Selectors.SELECT_SELF).getPath();
        } catch (FileSystemException e) {
            throw new ZipException(e);
        }
    }
}

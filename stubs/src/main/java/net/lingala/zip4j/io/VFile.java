// Stand-in for a zip4j class of a version no registry serves: zip4j 1.3.3 has no
// net.lingala.zip4j.io.VFile. It is the java.io.File that ZipTag hands zip4j for a file of a
// virtual file system; zip4j reads and writes through the path, so it names the object's path.
package net.lingala.zip4j.io;

import java.io.File;

import org.apache.commons.vfs2.FileObject;

public class VFile extends File {
    private static final long serialVersionUID = 1L;

    public VFile(FileObject fileObject) {
        super(fileObject.getName().getPath());
    }
}

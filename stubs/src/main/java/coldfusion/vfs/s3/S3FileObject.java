// Stand-in for the Amazon S3 file provider (coldfusion.vfs.s3), which can't be had: the file
// object type that coldfusion.vfs.VFile lists through doListChildren. No S3 is reachable from this
// server, so reading one refuses with a clear error.
package coldfusion.vfs.s3;

import java.io.InputStream;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.apache.commons.vfs2.provider.AbstractFileSystem;

public class S3FileObject extends AbstractFileObject<AbstractFileSystem> {
    protected S3FileObject(AbstractFileName name, AbstractFileSystem fileSystem) {
        super(name, fileSystem);
    }

    @Override
    public String[] doListChildren() throws Exception {
        throw new FileSystemException("The Amazon S3 file system is not available on this server: " + getName() + " cannot be reached.");
    }

    @Override
    protected FileType doGetType() throws Exception {
        throw new FileSystemException("The Amazon S3 file system is not available on this server: " + getName() + " cannot be reached.");
    }

    @Override
    protected long doGetContentSize() throws Exception {
        throw new FileSystemException("The Amazon S3 file system is not available on this server: " + getName() + " cannot be reached.");
    }

    @Override
    protected InputStream doGetInputStream() throws Exception {
        throw new FileSystemException("The Amazon S3 file system is not available on this server: " + getName() + " cannot be reached.");
    }
}

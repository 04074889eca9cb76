package coldfusion.vfs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The stream that writes a virtual file's content. The VFS content stream underneath commits the
 * content when it is closed.
 */
public class VFileOutputStream extends OutputStream {

    private final OutputStream out;

    public VFileOutputStream(OutputStream out) {
        this.out = out;
    }

    public void write(int b) throws IOException {
        out.write(b);
    }

    /**
     * Passes the whole range through; without this override, OutputStream would write it one byte
     * at a time.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }
}

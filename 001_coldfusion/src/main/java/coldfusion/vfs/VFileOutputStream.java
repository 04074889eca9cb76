package coldfusion.vfs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The stream that writes a virtual file's content.
 */
public class VFileOutputStream extends OutputStream {

    private final OutputStream out;

    public VFileOutputStream(OutputStream out) {
        this.out = out;
    }

    public void write(int b) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }
}

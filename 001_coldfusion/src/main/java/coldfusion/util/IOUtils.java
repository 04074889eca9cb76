package coldfusion.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class IOUtils {

    public static final String lineSeparator = System.lineSeparator();

    /** Copies in to its end into out; neither is closed. */
    public static void write(InputStream in, OutputStream out) throws IOException {
        // read gives -1 only at the end of the stream, and with a non-empty buffer it never gives
        // 0, so each pass moves forward.
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    /** The bytes of in up to its end. */
    public static byte[] toByteArray(InputStream in) throws IOException {
        // The whole stream is held in memory.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(in, out);
        return out.toByteArray();
    }
}

package coldfusion.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class IOUtils {

    public static final String lineSeparator = System.getProperty("line.separator");

    public static void write(InputStream in, OutputStream out) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }
}

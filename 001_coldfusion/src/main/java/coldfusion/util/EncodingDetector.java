package coldfusion.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Guesses the encoding of bytes that carry no byte-order mark.
 */
public class EncodingDetector {

    private final boolean flag;

    public EncodingDetector(boolean flag) {
        this.flag = flag;
    }

    public String detectEncoding(byte[] bytes) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String detectEncoding(InputStream in) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }
}

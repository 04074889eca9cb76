package coldfusion.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Guesses the encoding of bytes that carry no byte-order mark: bytes that hold UTF-8 sequences and
 * nothing that is not UTF-8 are UTF-8; other bytes get no guess (null: the platform's encoding).
 */
public class EncodingDetector {

    /** How many bytes of a stream are looked at. */
    private static final int SAMPLE_SIZE = 8192;

    /** True when bytes that are all ASCII count as UTF-8 rather than getting no guess. */
    private final boolean asciiAsUtf8;

    /**
     * flag is asciiAsUtf8.
     */
    public EncodingDetector(boolean flag) {
        this.asciiAsUtf8 = flag;
    }

    public String detectEncoding(byte[] bytes) {
        // The whole array counts as complete, so a sequence cut off at its end gives null.
        return detect(bytes, bytes.length, false);
    }

    /** Looks at the first bytes of in; in is marked and reset, so nothing is consumed. */
    public String detectEncoding(InputStream in) throws IOException {
        // Without mark support nothing is read and there is no guess.
        if (!in.markSupported()) {
            return null;
        }
        byte[] sample = new byte[SAMPLE_SIZE];
        // The mark limit equals the sample size, so reset still works after a full read.
        in.mark(SAMPLE_SIZE);
        int len = 0;
        try {
            int n;
            // read may return fewer bytes than asked for, so it loops until the sample is full or
            // the stream ends.
            while (len < sample.length && (n = in.read(sample, len, sample.length - len)) != -1) {
                len += n;
            }
        } finally {
            in.reset();
        }
        // A full sample may end inside a UTF-8 sequence that the next bytes complete.
        return detect(sample, len, len == sample.length);
    }

    private String detect(byte[] b, int len, boolean truncated) {
        boolean multibyte = false;
        int i = 0;
        while (i < len) {
            int c = b[i] & 0xff;
            int follow;
            if (c < 0x80) {
                i++;
                continue;
            } else if (c >= 0xc2 && c <= 0xdf) {
                follow = 1;
            } else if (c >= 0xe0 && c <= 0xef) {
                follow = 2;
            } else if (c >= 0xf0 && c <= 0xf4) {
                follow = 3;
            } else {
                return null;
            }
            // The last byte of the sequence would sit at i + follow. In a full sample the cut-off
            // tail is ignored, and the guess rests on the bytes before it.
            if (i + follow >= len) {
                if (truncated) {
                    break;
                }
                return null;
            }
            for (int k = 1; k <= follow; k++) {
                // Continuation bytes must have the form 10xxxxxx.
                if ((b[i + k] & 0xc0) != 0x80) {
                    return null;
                }
            }
            multibyte = true;
            i += follow + 1;
        }
        // "abc" gives null unless asciiAsUtf8 is set; "caf" followed by C3 A9 gives UTF-8.
        return (multibyte || asciiAsUtf8) ? "UTF-8" : null;
    }
}

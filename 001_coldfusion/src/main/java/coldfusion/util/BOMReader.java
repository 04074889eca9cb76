package coldfusion.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.Reader;

/**
 * A reader over a byte stream whose encoding a byte-order mark may give.
 */
public class BOMReader extends Reader {

    public static final byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
    public static final byte[] UTF16LE_BOM = {(byte) 0xFF, (byte) 0xFE};
    public static final byte[] UTF16BE_BOM = {(byte) 0xFE, (byte) 0xFF};

    /** The bytes read. */
    protected BufferedInputStream in;

    /** The decoder over in. */
    protected Reader reader;

    /** True once the encoding was given (by a mark or by the page) rather than guessed. */
    protected boolean explicitEncodingSet;

    protected BOMReader() {
    }

    /** True when the two names mean the same encoding. */
    public static boolean isEncodingMatch(String encoding1, String encoding2) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** True when in starts with prefix; in is marked first so the caller can reset it. */
    protected boolean startsWith(BufferedInputStream in, byte[] prefix) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The encoding named by a byte-order mark at the start of in (skipped), or null. */
    protected String getBOMEncoding(BufferedInputStream in) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public int read(char[] buf, int off, int len) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public void close() throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }
}

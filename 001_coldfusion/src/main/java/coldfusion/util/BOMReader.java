package coldfusion.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;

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
        // A null name never matches, not even another null.
        if (encoding1 == null || encoding2 == null) {
            return false;
        }
        if (encoding1.equalsIgnoreCase(encoding2)) {
            return true;
        }
        try {
            // Aliases match, so "UTF8" and "utf-8" count as one. An unknown or illegal name throws
            // a subclass of IllegalArgumentException and gives false.
            return Charset.forName(encoding1).equals(Charset.forName(encoding2));
        } catch (IllegalArgumentException unknown) {
            return false;
        }
    }

    /** True when in starts with prefix; in is marked first so the caller can reset it. */
    protected boolean startsWith(BufferedInputStream in, byte[] prefix) throws IOException {
        // The mark must outlast prefix.length reads so reset can return to the start.
        in.mark(prefix.length);
        for (int i = 0; i < prefix.length; i++) {
            // & 0xff puts the byte in read()'s 0 to 255 range: (byte) 0xEF is -17, masked it is
            // 239. End of stream (-1) never matches.
            if (in.read() != (prefix[i] & 0xff)) {
                // Only a mismatch resets. On a match the bytes stay consumed, which is how the
                // mark gets skipped.
                in.reset();
                return false;
            }
        }
        return true;
    }

    /** The encoding named by a byte-order mark at the start of in (skipped), or null. */
    protected String getBOMEncoding(BufferedInputStream in) throws IOException {
        // Each failed test resets, so the next one starts again at the first byte.
        if (startsWith(in, UTF8_BOM)) {
            return "UTF-8";
        }
        if (startsWith(in, UTF16LE_BOM)) {
            return "UTF-16LE";
        }
        if (startsWith(in, UTF16BE_BOM)) {
            return "UTF-16BE";
        }
        return null;
    }

    public int read(char[] buf, int off, int len) throws IOException {
        // reader must be set before reading, since the constructor leaves it null.
        return reader.read(buf, off, len);
    }

    public void close() throws IOException {
        reader.close();
    }
}

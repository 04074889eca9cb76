package coldfusion.document;

import org.jpedal.PdfDecoder;

/**
 * Makes the server's fonts known to the JPedal decoder that renders PDF pages for printing.
 */
public class JPedalFontRegistry {

    public static void init() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void init(PdfDecoder decoder) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Registers the platform's usual font directories. */
    public static void registerDirectories() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void registerDirectory(String dir) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void register(String fontFile) {
        throw new UnsupportedOperationException("not written yet");
    }
}

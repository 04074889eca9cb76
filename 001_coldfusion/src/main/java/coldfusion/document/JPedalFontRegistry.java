package coldfusion.document;

import java.util.ArrayList;
import java.util.List;

import org.jpedal.PdfDecoder;
import org.jpedal.fonts.FontMappings;

/**
 * Makes the server's fonts known to the JPedal decoder that renders PDF pages for printing.
 */
public class JPedalFontRegistry {

    public static void init() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The font directories registered for the decoders (registerDirectory). */
    private static final List<String> dirs = new ArrayList<String>();

    /** Hands the registered font directories to the decoder's font substitution (its own defaults else). */
    public static synchronized void init(PdfDecoder decoder) {
        if (!dirs.isEmpty()) {
            FontMappings.setFontDirs(dirs.toArray(new String[0]));
        }
    }

    /** Registers the platform's usual font directories. */
    public static void registerDirectories() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static synchronized void registerDirectory(String dir) {
        if (!dirs.contains(dir)) {
            dirs.add(dir);
        }
    }

    public static void register(String fontFile) {
        throw new UnsupportedOperationException("not written yet");
    }
}

package coldfusion.document;

import java.util.Map;

/**
 * The font families available to HTML-to-PDF conversion.
 */
public class BrowserFontProvider {

    public static Map getAvailableFontFamilies() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Builds the font family table again from the registered fonts. */
    public static void initializeFontFamilies() {
        throw new UnsupportedOperationException("not written yet");
    }
}

package coldfusion.document;

import java.io.File;

import org.jpedal.PdfDecoder;
import org.jpedal.fonts.FontMappings;

/**
 * Makes the server's fonts known to the JPedal decoder that renders PDF pages for printing. JPedal
 * keeps its font tables statically, so what is registered here serves every decoder.
 */
public class JPedalFontRegistry {

    /** Sets up JPedal's tables, with the font maps of the system property org.jpedal.fontmaps. */
    public static synchronized void init() {
        if (!FontMappings.fontsInitialised) {
            FontMappings.initFonts();
        }
    }

    public static void init(PdfDecoder decoder) {
        init();
    }

    /** Registers the platform's usual font directories. */
    public static void registerDirectories() {
        FontMappings.setFontDirs(new String[] {"C:/windows/fonts/", "/usr/share/fonts/", "/usr/share/X11/fonts/",
            "/usr/X11R6/lib/X11/fonts/", "/Library/Fonts/", "/System/Library/Fonts/"});
    }

    public static void registerDirectory(String dir) {
        FontMappings.addTTDir(dir, "");
    }

    /** A face of a collection ("x.ttc,1") registers the collection's file. */
    public static void register(String fontFile) {
        int comma = fontFile.indexOf(',');
        File file = new File(comma > 0 ? fontFile.substring(0, comma) : fontFile);
        FontMappings.addFontFile(file.getName(), file.getAbsoluteFile().getParent());
    }
}

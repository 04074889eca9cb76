package coldfusion.document;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jpedal.PdfDecoder;
import org.jpedal.fonts.FontMappings;

/**
 * Makes the server's fonts known to the JPedal decoder that renders PDF pages for printing. JPedal
 * keeps its font tables statically, so what is registered here serves every decoder.
 */
public class JPedalFontRegistry {

    /** The font directories registered for the decoders (registerDirectory). */
    private static final List<String> dirs = new ArrayList<String>();

    /** The single font files registered (register). */
    private static final List<String> files = new ArrayList<String>();

    /** Sets up JPedal's tables, with the font maps of the system property org.jpedal.fontmaps. */
    public static synchronized void init() {
        // Tables are set up once; later calls leave them as they are.
        if (!FontMappings.fontsInitialised) {
            FontMappings.initFonts();
        }
    }

    /**
     * Hands the registered font directories to the decoder's font substitution (its own defaults
     * else); that starts JPedal's tables afresh, so the single files are added again.
     */
    public static synchronized void init(PdfDecoder decoder) {
        // With no directory registered, the decoder keeps JPedal's defaults, and the single files
        // stay as already added.
        if (!dirs.isEmpty()) {
            FontMappings.setFontDirs(dirs.toArray(new String[0]));
            for (String f : files) {
                addFile(f);
            }
        }
    }

    /** Registers the platform's usual font directories that exist here. */
    public static void registerDirectories() {
        String[] usual = {"C:/windows/fonts/", "/usr/share/fonts/", "/usr/share/X11/fonts/", "/Library/Fonts/", "/System/Library/Fonts/"};
        for (String dir : usual) {
            if (new File(dir).isDirectory()) {
                registerDirectory(dir);
            }
        }
    }

    public static synchronized void registerDirectory(String dir) {
        // Duplicates are ignored, so repeated calls keep one entry.
        if (!dirs.contains(dir)) {
            dirs.add(dir);
        }
    }

    /** A face of a collection ("x.ttc,1") registers the collection's file. */
    public static synchronized void register(String fontFile) {
        // A comma at 0 keeps the whole name; "x.ttc,1" gives "x.ttc".
        int comma = fontFile.indexOf(',');
        String file = comma > 0 ? fontFile.substring(0, comma) : fontFile;
        if (!files.contains(file)) {
            files.add(file);
        }
        // The file is added now as well as listed, so it serves before the next init(decoder).
        addFile(file);
    }

    private static void addFile(String path) {
        // Made absolute, so a bare "a.ttf" gets the working directory as its parent.
        File file = new File(path).getAbsoluteFile();
        FontMappings.addFontFile(file.getName(), file.getParent());
    }
}

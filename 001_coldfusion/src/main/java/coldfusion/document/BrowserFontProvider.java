package coldfusion.document;

import com.lowagie.text.FontFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The font families available to HTML-to-PDF conversion: the families of the registered fonts,
 * each with the files of its faces.
 */
public class BrowserFontProvider {

    /**
     * Volatile, so readers see the table published by initializeFontFamilies without taking the
     * lock.
     */
    private static volatile Map fontFamilies;

    public static Map getAvailableFontFamilies() {
        // Two first callers may each build the table in turn; both builds are complete, so either
        // result serves.
        if (fontFamilies == null) {
            initializeFontFamilies();
        }
        return fontFamilies;
    }

    /** Builds the font family table again from the registered fonts. */
    public static synchronized void initializeFontFamilies() {
        // Keys are case-insensitive, so "Arial" and "arial" are one family.
        Map families = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        Map files = FontFactory.getFontProperties();
        Iterator it = new ArrayList(FontFactory.getFontFaces().entrySet()).iterator();
        while (it.hasNext()) {
            Map.Entry family = (Map.Entry) it.next();
            List locations = new ArrayList();
            for (Iterator faces = ((List) family.getValue()).iterator(); faces.hasNext(); ) {
                // Faces are looked up lower-cased; a face with no file is skipped, and a file
                // shared by faces is listed once.
                Object file = files.get(((String) faces.next()).toLowerCase());
                if (file != null && !locations.contains(file)) {
                    locations.add(file);
                }
            }
            families.put(family.getKey(), Collections.unmodifiableList(locations));
        }
        // The table is published only when complete, so a reader never sees one half built.
        fontFamilies = Collections.unmodifiableMap(families);
    }
}

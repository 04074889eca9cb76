// Stand-in for iText 2.1.7's com.lowagie.text.FontFactory: the served class keeps its registry of
// font faces and files private, and coldfusion.document.DocumentServiceImpl reads it
// (getFontFaces, getFontProperties, isFontNameLegal). This replacement holds just the members the
// project calls and keeps the registry itself, reading the names from each font file with
// iText's BaseFont.
package com.lowagie.text;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lowagie.text.pdf.BaseFont;

public final class FontFactory {
    /** Family name -> face names registered under it. */
    private static final Map fontFaces = new LinkedHashMap();
    /** Lower-cased face name -> font file (",n" appended for a face of a collection). */
    private static final Map fontProperties = new LinkedHashMap();

    private FontFactory() {
    }

    public static Map getFontFaces() {
        return fontFaces;
    }

    public static Map getFontProperties() {
        return fontProperties;
    }

    /** A name is legal when it holds at least one character other than white space. */
    public static boolean isFontNameLegal(String name) {
        return name != null && name.trim().length() > 0;
    }

    public static synchronized void register(String path) {
        try {
            String lower = path.toLowerCase();
            if (lower.endsWith(".ttc")) {
                String[] names = BaseFont.enumerateTTCNames(path);
                for (int i = 0; i < names.length; i++) {
                    register(path + "," + i);
                }
                return;
            }
            if (!(lower.endsWith(".ttf") || lower.endsWith(".otf") || lower.indexOf(".ttc,") > 0 || lower.endsWith(".afm"))) {
                return;
            }
            BaseFont bf = BaseFont.createFont(path, BaseFont.CP1252, false, false, null, null);
            String face = bf.getPostscriptFontName();
            String[][] families = bf.getFamilyFontName();
            String family = families.length > 0 ? families[0][3] : face;
            fontProperties.put(face.toLowerCase(), path);
            List faces = (List) fontFaces.get(family);
            if (faces == null) {
                faces = new ArrayList();
                fontFaces.put(family, faces);
            }
            if (!faces.contains(face)) {
                faces.add(face);
            }
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }

    /** Registers every font file under the directory; returns how many files were read. */
    public static int registerDirectory(String dir) {
        int count = 0;
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return 0;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                count += registerDirectory(f.getPath());
            } else {
                int before = fontProperties.size();
                try {
                    register(f.getPath());
                } catch (ExceptionConverter e) {
                    continue;
                }
                if (fontProperties.size() > before) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Registers the usual font directories of the operating systems. */
    public static int registerDirectories() {
        int count = 0;
        String[] dirs = {"c:/windows/fonts", "c:/winnt/fonts", "d:/windows/fonts", "d:/winnt/fonts",
            "/usr/share/X11/fonts", "/usr/X/lib/X11/fonts", "/usr/openwin/lib/X11/fonts", "/usr/share/fonts",
            "/usr/X11R6/lib/X11/fonts", "/Library/Fonts", "/System/Library/Fonts"};
        for (String d : dirs) {
            count += registerDirectory(d);
        }
        return count;
    }
}

// Stand-in for the vendor PDF toolkit (com.adobe.internal.pdfm), which can't be had: only the
// member coldfusion.document.DocumentServiceImpl calls. The font set is the sorted set of font
// files (.ttf, .ttc, .otf, .afm, .pfb) under the locations the assembler was given
// (com.adobe.internal.ddxm.Executive.initFonts).
package com.adobe.internal.pdfm.util;

import com.adobe.internal.ddxm.Executive;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class FontSetBuilder {
    public static Object getPdfFontSet() {
        Set fonts = new TreeSet();
        for (Iterator it = Executive.getFontLocations().iterator(); it.hasNext(); ) {
            add(new File((String) it.next()), fonts);
        }
        return Collections.unmodifiableSet(fonts);
    }

    private static void add(File f, Set fonts) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                add(c, fonts);
            }
        } else if (f.getName().toLowerCase().matches(".*\\.(ttf|ttc|otf|afm|pfb)")) {
            fonts.add(f.getPath());
        }
    }
}

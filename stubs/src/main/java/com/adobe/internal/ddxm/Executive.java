// Stand-in for the vendor PDF assembler (com.adobe.internal.ddxm), which can't be had: only the
// member coldfusion.document.DocumentServiceImpl calls. It keeps the font folders and files it is
// given; com.adobe.internal.pdfm.util.FontSetBuilder builds the font set from them.
package com.adobe.internal.ddxm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Executive {
    private static volatile List fontLocations = Collections.EMPTY_LIST;

    /** Each list holds font folders or files; a null list adds none. */
    public static void initFonts(List userFontDirs, List customerFontDirs, List systemFontDirs) {
        List all = new ArrayList();
        for (List l : new List[] {userFontDirs, customerFontDirs, systemFontDirs}) {
            if (l != null) {
                all.addAll(l);
            }
        }
        fontLocations = Collections.unmodifiableList(all);
    }

    /** The font folders and files of the last initFonts. */
    public static List getFontLocations() {
        return fontLocations;
    }
}

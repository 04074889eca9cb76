// Stand-in for the vendor PDF assembler (com.adobe.internal.ddxm), which can't be had: only the
// member coldfusion.document.DocumentServiceImpl calls.
package com.adobe.internal.ddxm;

import java.util.List;

public class Executive {
    public static void initFonts(List userFontDirs, List customerFontDirs, List systemFontDirs) {
        throw new UnsupportedOperationException("not written yet");
    }
}

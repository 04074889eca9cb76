// Stand-in for the vendor PDF toolkit (com.adobe.internal.pdfm), which can't be had: only the
// member coldfusion.document.DocumentServiceImpl calls.
package com.adobe.internal.pdfm.util;

public class FontSetBuilder {
    public static Object getPdfFontSet() {
        throw new UnsupportedOperationException("not written yet");
    }
}

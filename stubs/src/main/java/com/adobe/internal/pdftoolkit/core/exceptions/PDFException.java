// Stand-in for the vendor PDF toolkit (com.adobe.internal.pdftoolkit), which can't be had: the
// toolkit's checked exception, declared by CFPage.ToBinary.
package com.adobe.internal.pdftoolkit.core.exceptions;

public class PDFException extends Exception {
    private static final long serialVersionUID = 1L;

    public PDFException(String message) {
        super(message);
    }
}

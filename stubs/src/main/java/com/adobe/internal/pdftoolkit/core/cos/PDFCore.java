// Stand-in for the vendor PDF toolkit (com.adobe.internal.pdftoolkit), which can't be had: the
// type of an in-memory PDF that coldfusion.print.PrintPDF tests for.
package com.adobe.internal.pdftoolkit.core.cos;

public class PDFCore {
}

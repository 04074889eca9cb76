// Stand-in for the vendor PDF toolkit (com.adobe.internal.pdftoolkit), which can't be had: the
// document type that coldfusion.print.PrintPDF passes from reading to writing.
package com.adobe.internal.pdftoolkit.pdf.document;

public class PDFDocument {
}

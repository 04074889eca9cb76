// Stand-in for JPedal's org.jpedal.utils.PdfBook, which the served LGPL fork
// (com.github.kwart.jsign:jsign-jpedal) lacks: the Pageable that a print job renders, one page
// after the other, by drawing each page of the decoder onto the printer's graphics. It holds every
// page of the document; the job's PageRanges picks the pages printed.
package org.jpedal.utils;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;

import org.jpedal.PdfDecoder;

public class PdfBook implements Pageable {
    private final PdfDecoder decoder;
    private boolean chooseSourceByPdfPageSize;

    public PdfBook(PdfDecoder decoder, PrintService printService, PrintRequestAttributeSet attributeSet) {
        this.decoder = decoder;
    }

    public void setChooseSourceByPdfPageSize(boolean value) {
        this.chooseSourceByPdfPageSize = value;
    }

    public int getNumberOfPages() {
        return decoder.getPageCount();
    }

    public PageFormat getPageFormat(int pageIndex) {
        return decoder.getPageFormat(pageIndex + 1);
    }

    public Printable getPrintable(final int pageIndex) {
        return new Printable() {
            public int print(Graphics g, PageFormat format, int index) throws PrinterException {
                try {
                    BufferedImage image = decoder.getPageAsImage(pageIndex + 1);
                    double scale = Math.min(format.getImageableWidth() / image.getWidth(), format.getImageableHeight() / image.getHeight());
                    Graphics2D g2 = (Graphics2D) g;
                    g2.translate(format.getImageableX(), format.getImageableY());
                    g2.scale(scale, scale);
                    g2.drawImage(image, 0, 0, null);
                    return PAGE_EXISTS;
                } catch (Exception e) {
                    throw new PrinterException(e.toString());
                }
            }
        };
    }
}

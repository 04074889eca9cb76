/*
 * Prints a PDF to a named print service through the JPedal decoder, optionally running the whole
 * job under elevated privileges. print stores the request settings on the instance and then calls
 * _print. _print loads the source as a byte array or file into a PdfDecoder and checks that the
 * document allows high-quality printing. printPdf then builds the page format, the filtered page
 * range and a pageable book, submits the job and blocks until the watcher reports completion. The
 * decoder is closed on every path once it has been created.
 */
package coldfusion.print;

import coldfusion.document.JPedalFontRegistry;
import coldfusion.pdf.PDFDocHandler;
import coldfusion.pdf.PDFDocOperation;
import coldfusion.pdf.PDFDocWrapper;
import coldfusion.tagext.io.FileUtils;
import coldfusion.vfs.VFSFileFactory;

import com.adobe.internal.pdftoolkit.core.cos.PDFCore;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.servlet.jsp.PageContext;

import org.jpedal.PdfDecoder;
import org.jpedal.constants.JPedalSettings;
import org.jpedal.constants.PDFflags;
import org.jpedal.exception.PdfException;
import org.jpedal.parser.DecoderOptions;
import org.jpedal.utils.PdfBook;

/**
 * Per-call settings live in fields because setPageFormat, getPageRange and printPdf read them
 * after _print assigns them, so one instance should not serve overlapping print calls.
 */
public class PrintPDF extends PrintBase {
  private PrintPDFAttributes pdfAttributes;
  private String media = null;

  public PrintPDF(final PageContext pageContext, final Object source, final String password) {
    super(pageContext, "pdf", source, password);
  }

  /**
   * With no security manager the work runs directly; otherwise it runs inside doPrivileged so code
   * lower on the stack needs no print or file permissions.
   */
  public final void print(final String printer, final javax.print.attribute.PrintRequestAttributeSet attributeSet, final String media, final PrintPDFAttributes pdfAttributes) throws CFPrintException {
    if (System.getSecurityManager() == null) {
      _print(printer, attributeSet, media, pdfAttributes);
    } else {
      try {
        AccessController.doPrivileged((PrivilegedExceptionAction)new PrivilegedExceptionAction() {
          public Object run() throws CFPrintException {
            PrintPDF.this._print(printer, attributeSet, media, pdfAttributes);
            return null;
          }
        });
      } catch (PrivilegedActionException pae) {
        // run can only throw CFPrintException as a checked exception, so the wrapped cause is
        // unwrapped and rethrown with its original type.
        throw (CFPrintException) pae.getException();
      }
    }
  }

  private void _print(final String printer, final javax.print.attribute.PrintRequestAttributeSet attributeSet, final String media, final PrintPDFAttributes pdfAttributes) throws CFPrintException {
    this.printer = printer;
    this.attributeSet = attributeSet;
    this.media = media;
    this.pdfAttributes = pdfAttributes;
    setFidelity();
    PdfDecoder decode_pdf = null;

    try {
      decode_pdf = new PdfDecoder(true);
      JPedalFontRegistry.init(decode_pdf);

      // A wrapped or core document is rewritten to a byte array here, so the byte[] branch below
      // handles it.
      if (source instanceof PDFDocWrapper || source instanceof PDFCore) {
        // serialize the in-memory document to bytes so the decoder can open it
        PDFDocHandler docHandler = new PDFDocOperation().getPdfDocHandler();
        PDFDocument pdfDocument = docHandler.readInternal(password, source, false, false);
        source = docHandler.writeDocument(pdfDocument, null);
      }
      if (source instanceof byte[]) {
        decode_pdf.openPdfArray((byte[]) source);
      } else if (source instanceof String) {
        // Virtual-file paths are read fully into memory because the decoder opens them as an
        // array; plain paths are opened by the decoder directly.
        if (VFSFileFactory.checkIfVFile((String) source)) {
          decode_pdf.openPdfArray(FileUtils.readBinaryFile((String) source));
        } else {
          decode_pdf.openPdfFile((String) source);
        }
      }
      else {
        // Any other source type returns without printing and without an error; the finally block
        // still closes the decoder.
        return;
      }

      if (password != null) {
        decode_pdf.setEncryptionPassword(password);
      }

      if (!isAllowPrintHigh(decode_pdf)) {
        throw new CFPrintSecurityAuthorizationException("AllowPrintHigh");
      }

      // call to print to device //
      printPdf(decode_pdf);
    } catch (CFPrintException e) {
      throw e;
    } catch (Exception e) {
      throw new CFPrintPDFException(e);
    } finally {
      if (decode_pdf != null)
        decode_pdf.closePdfFile();
    }
  }

  /**
   * Unencrypted files always pass. For encrypted ones, an owner password (flag 2) passes, and a
   * user password (flag 1) passes only when bit 0x800 is set in the access permissions; a
   * permissions value of -1 or any other password flag denies.
   */
  private boolean isAllowPrintHigh(PdfDecoder decode_pdf) {
    if (!decode_pdf.isEncrypted()) {
      return true;
    }
    int pdfFlag = decode_pdf.getIO().getObjectReader().getPDFflag(PDFflags.VALID_PASSWORD_SUPPLIED);
    // 2: owner password supplied
    if (pdfFlag == 2) {
      return true;
    }
    // 1: user password supplied, check the print permission bit
    if (pdfFlag == 1) {
      pdfFlag = decode_pdf.getIO().getObjectReader().getPDFflag(PDFflags.USER_ACCESS_PERMISSIONS);
      if (pdfFlag != -1) {
        if ((pdfFlag & 0x800) == 0x800) {
          return true;
        }
      }
    }
    return false;
  }

  private void printPdf(PdfDecoder decode_pdf) throws PrinterException, PrintException, PdfException, CFPrintRequestAttributeException {
    // Media is applied before the fidelity check and job-name setup so that those steps see the
    // final attribute set.
    PrintService printService = getPrintService();
    setMedia(printService, media);
    checkAttributesForFidelity(printService);
    String jobName = setJobNameAttribute(printService);
    DocPrintJob docPrintJob = printService.createPrintJob();

    // ignore forms when printing
    Map map = new HashMap();
    map.put(JPedalSettings.IGNORE_FORMS_ON_PRINT, new int[]{0, 0});
    DecoderOptions.modifyJPedalParameters(map);

    PageFormat myPageFormat = setPageFormat(printService);
    decode_pdf.setPageFormat(myPageFormat);

    PageRanges pageRange = getPageRange(decode_pdf.getPageCount(), this.pdfAttributes);
    decode_pdf.setPagePrintRange(pageRange);
    decode_pdf.setPrintAutoRotateAndCenter(pdfAttributes.isAutoRotateAndCenter());
    decode_pdf.setPrintPageScalingMode(pdfAttributes.getPageScaling());
    decode_pdf.setPrintPageMode(pdfAttributes.getPageMode());
    decode_pdf.setUsePDFPaperSize(pdfAttributes.isUsePdfPageSize());

    // The watcher is created before print is called, and waitForDone at the end keeps this method
    // from returning, and the finally block from closing the decoder, until the watcher reports
    // the job finished.
    PrintJobWatcher pjDone = new PrintJobWatcher(docPrintJob, jobName, decode_pdf.getNumberOfPages());

    attributeSet.add(pageRange);
    PdfBook pdfBook = new PdfBook(decode_pdf, printService, attributeSet);
    pdfBook.setChooseSourceByPdfPageSize(pdfAttributes.isUsePdfPageSize());
    SimpleDoc doc = new SimpleDoc(pdfBook, DocFlavor.SERVICE_FORMATTED.PAGEABLE, null);

    docPrintJob.print(doc, attributeSet);
    pjDone.waitForDone();
  }

  /**
   * The requested orientation applies only when auto-rotate-and-center is off; portrait sets it
   * explicitly, any landscape request throws, and otherwise the default PageFormat orientation
   * stays.
   */
  private PageFormat setPageFormat(PrintService printService) throws PrinterException {
    Paper myPaper = getPaper(printService);

    PageFormat myPageFormat = new PageFormat();
    myPageFormat.setPaper(myPaper);

    OrientationRequested orientation = (OrientationRequested) this.attributeSet.get(OrientationRequested.class);
    if ((orientation != null) && (!pdfAttributes.isAutoRotateAndCenter())) {
      if (orientation == OrientationRequested.PORTRAIT) {
        myPageFormat.setOrientation(PageFormat.PORTRAIT);
      } else if ((orientation == OrientationRequested.LANDSCAPE) || (orientation == OrientationRequested.REVERSE_LANDSCAPE) || (orientation == OrientationRequested.REVERSE_LANDSCAPE)) {
        throw new CFPrintPDFLandscapeException(orientation.toString());
      }

    }

    return myPageFormat;
  }

  /**
   * With no requested range and no even/odd filter, the full range 1..totalPages is returned
   * untouched. Otherwise each page of the range up to totalPages is filtered; for example, 5 pages
   * with evenOnly gives "2,4". An empty result such as one page with evenOnly makes the PageRanges
   * constructor throw, which is reported as an invalid page number.
   */
  private PageRanges getPageRange(int totalPages, PrintPDFAttributes pdfAttributes) {
    boolean evenOnly = pdfAttributes.isEvenPagesOnly();
    boolean oddOnly = pdfAttributes.isOddPagesOnly();
    PageRanges pageRange = (PageRanges) this.attributeSet.get(PageRanges.class);

    if (pageRange == null) {
      pageRange = new PageRanges(1, totalPages);
      if ((!evenOnly) && (!oddOnly)) {
        return pageRange;
      }
    }

    int pg = -1;
    pdfAttributes.setPageSubset("all");
    StringBuffer pages = new StringBuffer("");
    // next(-1) returns the smallest page in the set, and later calls return the next higher one
    // until -1; pages past totalPages end the loop.
    while (((pg = pageRange.next(pg)) != -1) && (pg <= totalPages)) {
      if (pageRange.contains(pg)) {
        boolean addPage = true;
        if (evenOnly && (pg % 2 != 0)) {
          addPage = false;
        } else {
          if (oddOnly && (pg % 2 == 0)) {
            addPage = false;
          }
        }
        if (addPage) {
          if (pages.length() > 0) {
            pages.append(',');
          }
          pages.append(pg);
        }
      }
    }

    PageRanges newPageRange = null;
    try {
      newPageRange = new PageRanges(pages.toString());
      pageRange = newPageRange;
    } catch (Exception e) {
      throw new CFPrintInvalidPageNumberException(pageRange.toString(), String.valueOf(totalPages));
    }

    // The original range is removed here; printPdf adds the returned range back before printing.
    this.attributeSet.remove(PageRanges.class);
    return pageRange;
  }

  public class CFPrintPDFException extends CFPrintException {
    public String detail = "";

    public CFPrintPDFException(Exception e) {
      super(e);
      // A null message leaves detail as the empty string.
      if (e.getMessage() != null)
        this.detail = e.getMessage();
    }
  }

  public class CFPrintPDFLandscapeException extends CFPrintException {
    public String orientation;

    CFPrintPDFLandscapeException(String s) {
      this.orientation = s;
    }
  }
}

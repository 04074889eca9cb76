package coldfusion.tagext.lang;

import coldfusion.print.PrintPDF;
import coldfusion.print.PrintPDFAttributes;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.util.Utils;

import java.security.Permission;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Fidelity;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.servlet.jsp.JspException;

import org.jpedal.objects.PrinterOptions;

/**
 * cfprint: prints a PDF (a file path, its bytes or an in-memory document) on a printer, the
 * default printer when none is named, through PrintPDF. pages is a list of pages and ranges
 * ("1,3-5"), paper a media name of the printer (e.g. iso-a4), pageSubset all, even or odd.
 */
public final class PrintTag extends GenericTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfprint");

    private Object source;
    private String printer;
    private String password;
    private String paper;
    private PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
    private PrintPDFAttributes pdfAttributes = new PrintPDFAttributes();

    protected Permission getPermission() {
        return tp;
    }

    public void setSource(Object source) {
        // A string source is trimmed and resolved to a full path against the page. Any other
        // source, such as bytes or a document, is kept as given.
        this.source = source instanceof String ? Utils.getFileFullPath(((String) source).trim(), pageContext) : source;
    }

    public void setPrinter(String printer) {
        this.printer = printer;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPaper(String paper) {
        this.paper = paper;
    }

    public void setPages(String pages) {
        // Spaces are dropped so that "1, 3-5" is read as "1,3-5". PageRanges throws
        // IllegalArgumentException for a malformed list or for a page number below 1.
        attributes.add(new PageRanges(pages.replace(" ", "")));
    }

    public void setCopies(int copies) {
        // Copies throws IllegalArgumentException when copies is below 1.
        attributes.add(new Copies(copies));
    }

    public void setOrientation(String orientation) {
        // Any value other than "landscape" in any case, including null, prints in portrait.
        attributes.add("landscape".equalsIgnoreCase(orientation) ? OrientationRequested.LANDSCAPE : OrientationRequested.PORTRAIT);
    }

    public void setFidelity(boolean fidelity) {
        attributes.add(fidelity ? Fidelity.FIDELITY_TRUE : Fidelity.FIDELITY_FALSE);
    }

    public void setPageSubset(String pageSubset) {
        pdfAttributes.setPageSubset(pageSubset);
    }

    public void setAutoRotateAndCenter(boolean autoRotateAndCenter) {
        pdfAttributes.setAutoRotateAndCenter(autoRotateAndCenter);
    }

    public int doStartTag() throws JspException {
        // Set on every run, after all the setters. The page range and the subset reach the printer
        // through attributes and pdfAttributes.
        pdfAttributes.setPageMode(PrinterOptions.ALL_PAGES);
        new PrintPDF(pageContext, source, password).print(printer, attributes, paper, pdfAttributes);
        return SKIP_BODY;
    }

    /**
     * Both attribute sets are replaced, not cleared of their values. A reused tag instance would
     * otherwise keep the previous tag's pages, copies, orientation and fidelity, because add()
     * only adds or replaces by category.
     */
    public void release() {
        source = null;
        printer = null;
        password = null;
        paper = null;
        attributes = new HashPrintRequestAttributeSet();
        pdfAttributes = new PrintPDFAttributes();
        super.release();
    }
}

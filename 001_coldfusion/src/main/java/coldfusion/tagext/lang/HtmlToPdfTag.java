package coldfusion.tagext.lang;

import coldfusion.document.DocumentServiceImpl;
import coldfusion.document.PDFgServiceManagerHelper;
import coldfusion.document.webkit.DocumentSettingsWebkit;
import coldfusion.document.webkit.HtmlToPdfMargin;
import coldfusion.document.webkit.HtmlToPdfPageLayout;
import coldfusion.document.webkit.PDFgRequestUtil;
import coldfusion.document.webkit.PDFgServiceManager;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.util.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;

/**
 * The cfhtmltopdf tag: its body, written to a temp page (PDFgRequestUtil), is made a PDF by an
 * enabled PDF generation service manager. The page is pagewidth x pageheight inches (8.5 x 11 by
 * default) with the margins in inches; the PDF goes to the variable name and/or the file
 * destination (overwrite allows replacing it); with neither, it is the response in place of the
 * page's output.
 */
public class HtmlToPdfTag extends GenericTag implements BodyTag {

    /**
     * Volatile: set once at start and read by any request thread.
     */
    private static volatile File waterMarkImage;

    private double pageheight = 11;
    private double pagewidth = 8.5;
    /**
     * -1 until an attribute sets it; release restores it.
     */
    private double margintop = -1;
    private double marginbottom = -1;
    private double marginleft = -1;
    private double marginright = -1;
    private String name;
    private String destination;
    private boolean overwrite;

    /** Prepares the watermark image the tag puts on pages: the document service's, when unaltered. */
    public static void setupWaterMarkImage() {
        waterMarkImage = ((DocumentServiceImpl) ServiceFactory.getDocumentService()).getWmimageFileWithChecksum();
    }

    /** The watermark image set up at start; null when there is none. */
    public static File getWaterMarkImage() {
        return waterMarkImage;
    }

    public void setPageheight(double pageheight) {
        this.pageheight = pageheight;
    }

    public void setPagewidth(double pagewidth) {
        this.pagewidth = pagewidth;
    }

    public void setMargintop(double margintop) {
        this.margintop = margintop;
    }

    public void setMarginbottom(double marginbottom) {
        this.marginbottom = marginbottom;
    }

    public void setMarginleft(double marginleft) {
        this.marginleft = marginleft;
    }

    public void setMarginright(double marginright) {
        this.marginright = marginright;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public int doStartTag() throws JspException {
        return EVAL_BODY_BUFFERED;
    }

    public void doInitBody() throws JspException {
    }

    public int doAfterBody() throws JspException {
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        HtmlToPdfPageLayout layout = new HtmlToPdfPageLayout();
        layout.setPageheight(pageheight);
        layout.setPagewidth(pagewidth);
        HtmlToPdfMargin margin = new HtmlToPdfMargin();
        margin.setTop(margintop);
        margin.setBottom(marginbottom);
        margin.setLeft(marginleft);
        margin.setRight(marginright);
        PDFgRequestUtil.validateMargins(layout, margin);
        File target = destination == null ? null : new File(Utils.getFileFullPath(destination, pageContext));
        // Checked before conversion, so an existing file without overwrite costs no conversion.
        if (target != null && target.exists() && !overwrite) {
            throw new HtmlToPdfAttributeException("the file " + target + " exists and overwrite is not set");
        }
        PDFgServiceManager manager = PDFgServiceManagerHelper.getInstance().getAvailableServiceManager();
        // A tag without a body converts an empty page.
        String page = PDFgRequestUtil.writeContentToTempFile(bodyContent == null ? "" : bodyContent.getString());
        if (page == null) {
            throw new HtmlToPdfAttributeException("the temporary page could not be written");
        }
        try {
            DocumentSettingsWebkit settings = new DocumentSettingsWebkit();
            PDFgRequestUtil.setTempHtmlNBaseURL((HttpServletRequest) pageContext.getRequest(), settings, page, manager.isLocal());
            byte[] pdf = manager.convert(settings, layout, margin);
            if (target != null) {
                // A file and a variable can both be given; each gets the same bytes.
                Files.write(target.toPath(), pdf);
            }
            if (name != null) {
                pageContext.setAttribute(name, pdf);
            }
            // Only with neither a name nor a destination does the PDF replace the page's response.
            if (name == null && target == null) {
                pageContext.sendBinary(pdf, "application/pdf");
            }
        } catch (IOException e) {
            // Covers a failed file write as well as a failed conversion.
            throw new HtmlToPdfAttributeException(e.toString());
        } finally {
            // The temp page is removed on success and failure alike; checks that fail before it is
            // written leave nothing to remove.
            PDFgRequestUtil.deleteTempHtmlFile(page);
        }
        return EVAL_PAGE;
    }

    public void release() {
        super.release();
        pageheight = 11;
        pagewidth = 8.5;
        margintop = marginbottom = marginleft = marginright = -1;
        name = destination = null;
        overwrite = false;
    }

    /** The tag's attributes do not allow the conversion. */
    public static class HtmlToPdfAttributeException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public HtmlToPdfAttributeException(String detail) {
            msg = "cfhtmltopdf: " + detail;
        }
    }
}

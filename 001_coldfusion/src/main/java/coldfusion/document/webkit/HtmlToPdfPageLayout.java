package coldfusion.document.webkit;

/**
 * The page size of an HTML-to-PDF conversion.
 */
public class HtmlToPdfPageLayout {

    /**
     * Unlike the margins, a size has no unset marker; an unset size stays 0.
     */
    private double pageheight;
    private double pagewidth;

    public double getPageheight() {
        return pageheight;
    }

    public void setPageheight(double pageheight) {
        this.pageheight = pageheight;
    }

    public double getPagewidth() {
        return pagewidth;
    }

    public void setPagewidth(double pagewidth) {
        this.pagewidth = pagewidth;
    }
}

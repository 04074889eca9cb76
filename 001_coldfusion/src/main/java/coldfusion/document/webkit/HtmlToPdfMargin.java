package coldfusion.document.webkit;

import coldfusion.runtime.ApplicationException;

/**
 * The page margins of an HTML-to-PDF conversion. A side of -1 is unset.
 */
public class HtmlToPdfMargin {

    /**
     * Because -1 marks a side as unset, 0 is an explicit margin; test for -1, not 0.
     */
    private double top = -1;
    private double bottom = -1;
    private double left = -1;
    private double right = -1;

    public double getTop() {
        return top;
    }

    public void setTop(double top) {
        this.top = top;
    }

    public double getBottom() {
        return bottom;
    }

    public void setBottom(double bottom) {
        this.bottom = bottom;
    }

    public double getLeft() {
        return left;
    }

    public void setLeft(double left) {
        this.left = left;
    }

    public double getRight() {
        return right;
    }

    public void setRight(double right) {
        this.right = right;
    }

    /**
     * Two opposite margins together exceed the page; margins names them with their values, page the
     * page side they were checked against.
     */
    public static class InvalidMarginException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        /**
         * Both fields are text for reporting; they are public and set only by the constructor.
         */
        public String margins;
        public String page;

        public InvalidMarginException(String margins, String page) {
            this.margins = margins;
            this.page = page;
        }
    }
}

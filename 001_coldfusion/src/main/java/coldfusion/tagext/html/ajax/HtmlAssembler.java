package coldfusion.tagext.html.ajax;

import javax.servlet.jsp.JspWriter;

import coldfusion.runtime.NeoPageContext;

/**
 * Writes the script and the HTML head content the Ajax tags and functions need into the page.
 */
public class HtmlAssembler {

    /** The assembler of the current page, created on first use unless create is false. */
    public static HtmlAssembler getInstance(NeoPageContext pageContext, boolean create) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** s as a JavaScript string in single quotes. */
    public static String singleQuote(String s) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The id of the HTML element the current Ajax container writes into. */
    public String getContainerId() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void openScriptTag() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void closeScriptTag() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Runs functionName when the page has loaded. */
    public void setEventOnLoad(String functionName, boolean wrap) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void writeHead(JspWriter out) {
        throw new UnsupportedOperationException("not written yet");
    }
}

package coldfusion.tagext.html.ajax;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

import coldfusion.runtime.NeoPageContext;

/**
 * Writes the script and the HTML head content the Ajax tags and functions need into the page.
 * One assembler per request, kept as a request attribute.
 */
public class HtmlAssembler {

    private static final String KEY = HtmlAssembler.class.getName();
    /** The request attribute in which the tag that renders an Ajax container's content names it. */
    public static final String CONTAINER_ID = "coldfusion.ajax.containerId";

    private final NeoPageContext pageContext;
    private final StringBuilder head = new StringBuilder();
    private boolean clientIdWritten;

    private HtmlAssembler(NeoPageContext pageContext) {
        this.pageContext = pageContext;
    }

    /** The assembler of the current request, made on its first use; create true starts a new one. */
    public static HtmlAssembler getInstance(NeoPageContext pageContext, boolean create) {
        // The assembler lives in a request attribute, so every tag of the request shares it.
        HtmlAssembler a = (HtmlAssembler) pageContext.getRequest().getAttribute(KEY);
        // With create true the stored assembler is replaced, and head content it has not yet
        // written is dropped.
        if (a == null || create) {
            a = new HtmlAssembler(pageContext);
            pageContext.getRequest().setAttribute(KEY, a);
        }
        return a;
    }

    /** s as a JavaScript string in single quotes. */
    public static String singleQuote(String s) {
        StringBuilder b = new StringBuilder("'");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\'': b.append("\\'"); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                // "</" becomes "<\/", so a string holding "</script>" cannot end the script
                // element.
                case '/': b.append(i > 0 && s.charAt(i - 1) == '<' ? "\\/" : "/"); break;
                default: b.append(c);
            }
        }
        return b.append('\'').toString();
    }

    /** The id of the HTML element the current Ajax container writes into, null outside a container. */
    public String getContainerId() {
        Object id = pageContext.getRequest().getAttribute(CONTAINER_ID);
        return id == null ? null : id.toString();
    }

    /** The first script of the page gives it its client id (_cf_clientid), which VerifyClient checks. */
    public void openScriptTag() {
        head.append("<script type=\"text/javascript\">\n");
        // The flag is set even when the id is null, so getClientId runs at most once per
        // assembler.
        String clientId = clientIdWritten ? null : AjaxUtils.getClientId(pageContext);
        clientIdWritten = true;
        if (clientId != null) {
            head.append("_cf_clientid=").append(singleQuote(clientId)).append(";\n");
        }
    }

    public void closeScriptTag() {
        head.append("</script>\n");
    }

    /** Runs functionName when the page has loaded; wrap calls it from a function of its own. */
    public void setEventOnLoad(String functionName, boolean wrap) {
        // functionName is inserted as given, not quoted. Example: "init" with wrap gives
        // function() { init(); }.
        head.append("window.addEventListener(\"load\", ")
                .append(wrap ? "function() { " + functionName + "(); }" : functionName).append(");\n");
    }

    /** Writes the head content assembled so far, once. */
    public void writeHead(JspWriter out) {
        try {
            out.write(head.toString());
        } catch (IOException e) {
            // JspWriter's IOException is rethrown unchecked.
            throw new RuntimeException(e);
        }
        // Cleared after writing, so a later call writes only what was added since.
        head.setLength(0);
    }
}

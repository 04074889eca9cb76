package coldfusion.tagext;

import java.security.Permission;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.Tag;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.NeoPageContext;

/**
 * Base of the tag handlers. It follows the JSP tag protocol (Tag) and carries the BodyTag
 * members that body tags use.
 */
public abstract class GenericTag implements Tag {
    protected NeoPageContext pageContext;
    protected Tag parent;
    protected BodyContent bodyContent;

    /** The request's context. */
    protected FusionContext fContext;

    protected HttpServletRequest request;

    public void setPageContext(PageContext pc) {
        // Throws ClassCastException unless the container gives a NeoPageContext.
        pageContext = (NeoPageContext) pc;
        fContext = FusionContext.getCurrent();
        request = (HttpServletRequest) pc.getRequest();
        // The check runs when the context is set, before doStartTag. Without a security service
        // nothing is checked.
        coldfusion.server.SecurityService security = coldfusion.server.ServiceFactory.getSecurityService();
        if (security != null) {
            security.checkPermission(getPermission());
        }
    }

    public void setParent(Tag t) {
        parent = t;
    }

    public Tag getParent() {
        return parent;
    }

    public void setBodyContent(BodyContent b) {
        bodyContent = b;
    }

    /** The base tag does nothing at its start: its body, if any, runs. */
    public int doStartTag() throws JspException {
        // EVAL_BODY_INCLUDE writes the body straight to the page's output.
        return EVAL_BODY_INCLUDE;
    }

    /** Nothing to set up before the body: it is buffered into bodyContent. */
    public void doInitBody() throws JspException {
    }

    /** The body runs once. */
    public int doAfterBody() throws JspException {
        return SKIP_BODY;
    }

    /** The rest of the page runs after the tag. */
    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    /** Runs after the tag, whether it ended normally or by an exception. */
    public void doFinally() {
        // the base tag keeps no state of a run to reset
    }

    /** Drops what the tag was given for its run. */
    public void release() {
        // Subclasses clear their own fields first, then call this.
        pageContext = null;
        parent = null;
        bodyContent = null;
        fContext = null;
        request = null;
    }

    /** The permission the sandbox security checks before the tag runs; null when none. */
    protected Permission getPermission() {
        return null;
    }

    /** The tag's name as CFML writes it, e.g. "CFHTTP". */
    public String getTagPublicName() {
        // Example: FileTag gives "CFFILE".
        return tagNameFromClass().toUpperCase();
    }

    /** Starts the tag's monitoring: the server monitor times it as it times a function. */
    protected void onTagStart() {
        // Start and end use the same name, so the monitor can pair them.
        RequestMonitorEventProcessor.onFunctionStart(getTagPublicName());
    }

    /** The tag's name as derived from its class, for error messages ("cfhttp"). */
    protected String tagNameFromClass() {
        // Example: "FileTag" gives "cffile". A class name without "Tag" is only prefixed, so "Foo"
        // gives "cffoo".
        String name = getClass().getSimpleName();
        if (name.endsWith("Tag")) {
            name = name.substring(0, name.length() - 3);
        }
        return "cf" + name.toLowerCase();
    }

    /** Writes a debug message of the tag to the log. */
    protected void debug(String message) {
        coldfusion.log.CFLogs.SERVER_LOG.debug(message);
    }

    /** Ends the tag's monitoring: the time the tag took is recorded. */
    protected void onTagEnd() {
        RequestMonitorEventProcessor.onFunctionEnd(getTagPublicName());
    }
}

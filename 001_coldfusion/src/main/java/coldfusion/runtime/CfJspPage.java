package coldfusion.runtime;

import java.util.List;

import javax.servlet.jsp.tagext.Tag;

/**
 * Base of every compiled CFML page: the page's context, the tag that included it and its
 * component import list, with the helpers the generated page code calls.
 */
public abstract class CfJspPage {

    public NeoPageContext pageContext;

    /** The tag that runs this page (cfinclude, cfmodule...); null for the request's base page. */
    public Tag parent;

    public List importList;
}

package coldfusion.tagext.sql;

import javax.servlet.jsp.JspException;

import coldfusion.tagext.GenericTag;

/**
 * The cfprocresult tag: the query variable name gets the enclosing cfstoredproc's result set
 * number resultset (1, the first, by default).
 */
public class ProcResultTag extends GenericTag {

    private String name;
    /**
     * Result sets are numbered from 1. release() restores this default for the next use of the
     * handler.
     */
    private int resultset = 1;

    public void setName(String name) {
        this.name = name;
    }

    public void setResultset(int resultset) {
        this.resultset = resultset;
    }

    public int doStartTag() throws JspException {
        // Only registers the mapping; the enclosing cfstoredproc fills the variable after its
        // call.
        StoredProcTag.enclosing(this, "cfprocresult").addResult(name, resultset);
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    public void release() {
        name = null;
        resultset = 1;
    }
}

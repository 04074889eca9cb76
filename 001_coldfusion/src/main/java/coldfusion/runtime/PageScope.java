package coldfusion.runtime;

import java.util.Iterator;

/**
 * The variables scope of a page, read through that page's context.
 */
public class PageScope extends Scope {

    private final NeoPageContext pageContext;

    public PageScope(NeoPageContext pageContext) {
        this.pageContext = pageContext;
    }

    /**
     * Fetched on every call, so this scope always follows the variables scope the context holds at
     * that moment.
     */
    private Scope variables() {
        return (Scope) pageContext.getVariableScope();
    }

    protected void bindName(String name, Object value) {
        variables().bindName(name, value);
    }

    protected void unbindName(String name) {
        variables().unbindName(name);
    }

    protected Object resolveName(String name) {
        return variables().resolveName(name);
    }

    protected boolean containsName(String name) {
        return variables().containsName(name);
    }

    protected Iterator getNames() {
        return variables().getNames();
    }
}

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

    protected void bindName(String name, Object value) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected void unbindName(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected Object resolveName(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected boolean containsName(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected Iterator getNames() {
        throw new UnsupportedOperationException("not written yet");
    }
}

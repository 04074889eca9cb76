package coldfusion.runtime;

/**
 * The variables scope of a page, read through that page's context.
 */
public class PageScope extends Scope {

    private final NeoPageContext pageContext;

    public PageScope(NeoPageContext pageContext) {
        this.pageContext = pageContext;
    }
}

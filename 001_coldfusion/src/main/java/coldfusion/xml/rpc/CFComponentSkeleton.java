package coldfusion.xml.rpc;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the Java classes generated for a CFC: it holds the component's properties, its
 * template proxy and the page context it runs in.
 */
public class CFComponentSkeleton {

    public Map props = new HashMap();

    private TemplateProxy templateProxy;
    private NeoPageContext pageContext;

    public TemplateProxy __getTemplateProxy() {
        return templateProxy;
    }

    public void __setTemplateProxy(TemplateProxy templateProxy) {
        this.templateProxy = templateProxy;
    }

    public NeoPageContext __getPageContext() {
        return pageContext;
    }

    public void __setPageContext(NeoPageContext pageContext) {
        this.pageContext = pageContext;
    }

    /** The failure as a CFCInvocationException; one that already is stays as it is. */
    public static CFCInvocationException __createCFCInvocationException(Throwable t) {
        return t instanceof CFCInvocationException ? (CFCInvocationException) t : new CFCInvocationException(t);
    }
}

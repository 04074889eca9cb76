package coldfusion.xml.rpc;

import coldfusion.runtime.NeoPageContext;

/**
 * Loads the skeleton classes generated for components.
 */
public class BaseSkeletonClassLoader extends ClassLoader {

    protected NeoPageContext pageContext;

    public BaseSkeletonClassLoader(ClassLoader parent, NeoPageContext pageContext) {
        super(parent);
        this.pageContext = pageContext;
    }
}

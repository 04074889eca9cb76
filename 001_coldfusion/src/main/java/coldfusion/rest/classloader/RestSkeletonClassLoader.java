package coldfusion.rest.classloader;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.xml.rpc.CFComponentSkeleton;

/**
 * Loads the skeleton classes of the CFCs that REST services publish.
 */
public class RestSkeletonClassLoader {

    public static CFComponentSkeleton newInstance(String cfcName, NeoPageContext pageContext, TemplateProxy page) {
        throw new UnsupportedOperationException("not written yet");
    }
}

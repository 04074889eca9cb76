package coldfusion.xml;

import java.util.Map;

import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XsltTransformer;

/**
 * Passes CFML parameters to XPath expressions and XSLT style sheets.
 */
public class ParamUtil {

    public static void declareVariables(XPathCompiler xpath, Map params) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setXpathParams(XPathSelector selector, Map params) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setXsltParams(XsltTransformer transformer, Map params) {
        throw new UnsupportedOperationException("not written yet");
    }
}

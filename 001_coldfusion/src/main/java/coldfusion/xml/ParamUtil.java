package coldfusion.xml;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import coldfusion.runtime.Cast;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltTransformer;

/**
 * Passes CFML parameters to XPath expressions and XSLT style sheets: each key of the struct is a
 * variable ($name) holding the value as a boolean, a number or a string.
 */
public class ParamUtil {

    /**
     * Every key must be declared before the expression is compiled; otherwise a $name in it is an
     * unknown variable.
     */
    public static void declareVariables(XPathCompiler xpath, Map params) {
        for (Iterator it = params.keySet().iterator(); it.hasNext();) {
            xpath.declareVariable(new QName(it.next().toString()));
        }
    }

    public static void setXpathParams(XPathSelector selector, Map params) {
        for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            try {
                selector.setVariable(new QName(e.getKey().toString()), value(e.getValue()));
            } catch (net.sf.saxon.s9api.SaxonApiException ex) {
                // Saxon's checked exception becomes the "Searching" error with the same message.
                throw new XmlProcessException("Searching", ex.getMessage());
            }
        }
    }

    public static void setXsltParams(XsltTransformer transformer, Map params) {
        for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            transformer.setParameter(new QName(e.getKey().toString()), value(e.getValue()));
        }
    }

    private static XdmValue value(Object v) {
        if (v instanceof Boolean) {
            return new XdmAtomicValue(((Boolean) v).booleanValue());
        }
        // Integer and Long values stay integers, so 3 passes as 3. All other numbers pass as
        // doubles, so 2.5 stays 2.5.
        if (v instanceof Integer || v instanceof Long) {
            return new XdmAtomicValue(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new XdmAtomicValue(((Number) v).doubleValue());
        }
        // A node passes as its XML text and a date as Date.toString, not as XML values.
        if (v instanceof XmlNodeList || v instanceof Date) {
            return new XdmAtomicValue(v.toString());
        }
        // Anything else goes through the CFML string conversion.
        return new XdmAtomicValue(Cast._String(v));
    }
}

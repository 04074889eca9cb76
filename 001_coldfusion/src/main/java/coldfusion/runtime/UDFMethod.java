package coldfusion.runtime;

/**
 * A user-defined function (cffunction or a function statement) of a page or component.
 */
public class UDFMethod {

    public String getName() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Calls the function as a method of proxy (null for a plain UDF) from page with args. */
    public Object invoke(TemplateProxy proxy, String methodName, CFPage page, Object[] args) throws Throwable {
        throw new UnsupportedOperationException("not written yet");
    }
}

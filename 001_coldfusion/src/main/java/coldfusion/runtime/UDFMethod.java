package coldfusion.runtime;

import java.util.Map;

/**
 * A user-defined function (cffunction or a function statement) of a page or component.
 */
public class UDFMethod {

    /** What calling the function does: the compiler's evaluator runs the function's code. */
    public interface Body {
        /**
         * Runs the function f from page with args (an Object[] of positional or a Map of named
         * arguments) as a method of owner (null for a plain function).
         */
        Object call(UDFMethod f, TemplateProxy owner, CFPage page, Object args) throws Throwable;

        /** The function's metadata: name, access, returntype, hint..., and PARAMETERS. */
        Map getMetadata();
    }

    /** A required argument that the call did not pass. */
    public static class MissingArgumentException extends ExpressionException {
        private static final long serialVersionUID = 1L;

        public MissingArgumentException(String function, String argument) {
            // The argument name is upper-cased in the message, so "id" reads as ID.
            msg = "The " + argument.toUpperCase() + " parameter to the " + function
                    + " function is required but was not passed in.";
        }
    }

    private final String name;
    private final Body body;
    /** The component instance whose method this is, or null. */
    private final TemplateProxy owner;

    public UDFMethod(String name, Body body, TemplateProxy owner) {
        this.name = name;
        this.body = body;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public TemplateProxy getOwner() {
        return owner;
    }

    public Map getMetadata() {
        return body.getMetadata();
    }

    /** Calls the function as a method of proxy (null for a plain UDF) from page with args. */
    public Object invoke(TemplateProxy proxy, String methodName, CFPage page, Object[] args) throws Throwable {
        return call(proxy, methodName, page, args);
    }

    /** Calls the function with named arguments. */
    public Object invoke(TemplateProxy proxy, String methodName, CFPage page, Map args) throws Throwable {
        return call(proxy, methodName, page, args);
    }

    private Object call(TemplateProxy proxy, String methodName, CFPage page, Object args) throws Throwable {
        coldfusion.filter.FusionContext fc = coldfusion.filter.FusionContext.getCurrent();
        // The caller's methodCalledName is saved and restored in finally, so after a nested call,
        // including one that throws, the caller's name is back. Without a FusionContext nothing is
        // recorded.
        String previous = fc == null ? null : fc.methodCalledName;
        if (fc != null) {
            fc.methodCalledName = methodName;
        }
        try {
            // An explicit proxy takes precedence over the owner the method was made with. A base
            // method called through an instance therefore runs against that instance.
            return body.call(this, proxy != null ? proxy : owner, page, args);
        } finally {
            if (fc != null) {
                fc.methodCalledName = previous;
            }
        }
    }
}

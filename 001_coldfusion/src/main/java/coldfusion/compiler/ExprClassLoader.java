package coldfusion.compiler;

import coldfusion.runtime.CFPage;

/**
 * Compiles expressions given at run time (Evaluate, SetVariable, IIf...) with the page grammar.
 */
public class ExprClassLoader {

    public static Object evaluate(String expr, CFPage page) throws ParseException {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Assigns value to the variable that name denotes, such as "a.b[2]". */
    public static void set(String name, Object value, CFPage page) throws ParseException {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Compiles a statement once, to be run many times by EvaluateFunction.evaluate. */
    public static EvaluateFunction compileStatement(String statement) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** True if expr is a plain variable name, perhaps dotted ("a.b"). */
    public static boolean isIdentifierExpr(String expr) {
        throw new UnsupportedOperationException("not written yet");
    }
}

package coldfusion.compiler;

import coldfusion.runtime.CFPage;

/**
 * Compiles expressions for PrecisionEvaluate: the arithmetic is done with BigDecimal.
 */
public class PrecisionEvalExprClassLoader {

    public static Object evaluate(String expr, CFPage page) throws ParseException {
        // The true flag is what makes every +, -, *, / and ^ in expr BigDecimal arithmetic.
        return new EvaluateFunction(ExprClassLoader.parse(expr), true).evaluate(page, null);
    }
}

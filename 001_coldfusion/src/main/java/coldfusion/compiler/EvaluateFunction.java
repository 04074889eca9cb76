package coldfusion.compiler;

import coldfusion.runtime.CFPage;

/**
 * An analysed expression or statement, run against a page.
 */
public class EvaluateFunction {

    /** Runs this against page; args are the values of the function's arguments, or null. */
    public Object evaluate(CFPage page, Object[] args) {
        throw new UnsupportedOperationException("not written yet");
    }
}

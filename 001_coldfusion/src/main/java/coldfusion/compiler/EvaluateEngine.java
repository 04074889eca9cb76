package coldfusion.compiler;

/** Evaluates constant expressions at compile time. */
public class EvaluateEngine {

    /** The value of a constant expression as a string; a non-constant one is an error. */
    public static String _String(ExprNode expr) {
        throw new UnsupportedOperationException("not written yet");
    }
}

package coldfusion.compiler;

/** Evaluates constant expressions at compile time. */
public class EvaluateEngine {

    /** The value of a constant expression as a string; a non-constant one is an error. */
    public static String _String(ExprNode expr) {
        if (!(expr instanceof ASTliteral)) {
            throw new NotConstantException(expr);
        }
        StringBuilder value = new StringBuilder();
        for (Object piece : ((ASTliteral) expr).tokens) {
            // A node among the pieces is a nested expression, so the literal is not constant.
            if (piece instanceof Node) {
                throw new NotConstantException(expr);
            }
            if (piece instanceof Token) {
                piece = ((Token) piece).image;
            }
            // A whole-number double is appended without its fraction, so 3.0 becomes "3". Infinity
            // stays a Double, since longValue would clamp it to Long.MAX_VALUE; NaN never equals
            // itself, so it stays too.
            if (piece instanceof Double && ((Double) piece) == Math.rint((Double) piece)
                && !((Double) piece).isInfinite()) {
                piece = Long.valueOf(((Double) piece).longValue());
            }
            value.append(piece);
        }
        return value.toString();
    }

    /** An expression whose value is known only when the page runs. */
    public static class NotConstantException extends ParseException {
        NotConstantException(ExprNode expr) {
            super(expr == null ? null : expr.getStartToken());
        }
    }
}

package coldfusion.compiler;

import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.ExpressionException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;

/**
 * The CFML operators on run-time values: numbers and numeric strings do arithmetic, & joins
 * strings, comparisons are numeric when both sides are numbers (or numeric strings, or booleans)
 * and otherwise compare strings without regard to case; the boolean words yes/no/true/false are
 * booleans. With precise set (PrecisionEvaluate) the arithmetic is done with BigDecimal.
 */
final class Operators {

    private Operators() {
    }

    /** Division by zero. */
    static class DivideByZeroException extends ExpressionException {
        private static final long serialVersionUID = 1L;

        DivideByZeroException() {
            msg = "Division by zero.";
        }
    }

    /** An operator the evaluator does not know. */
    static class UnknownOperatorException extends ExpressionException {
        private static final long serialVersionUID = 1L;

        UnknownOperatorException(String op) {
            msg = "Unknown operator " + op + ".";
        }
    }

    /** The name of the operator an ASToperator id stands for, as binary and unary take it. */
    static String name(int id) {
        // The assignment forms map to their plain operator, so binary does the same arithmetic for
        // x += y as for x + y. Ids not listed here, such as the conditional and the increments,
        // throw.
        switch (id) {
        case cfml40TreeConstants.OP_IMP: return "IMP";
        case cfml40TreeConstants.OP_EQV: return "EQV";
        case cfml40TreeConstants.OP_XOR: return "XOR";
        case cfml40TreeConstants.OP_OR: return "OR";
        case cfml40TreeConstants.OP_AND: return "AND";
        case cfml40TreeConstants.OP_NOT: return "NOT";
        case cfml40TreeConstants.OP_EQ: return "EQ";
        case cfml40TreeConstants.OP_NEQ: return "NEQ";
        case cfml40TreeConstants.OP_LT: return "LT";
        case cfml40TreeConstants.OP_LTE: return "LTE";
        case cfml40TreeConstants.OP_GT: return "GT";
        case cfml40TreeConstants.OP_GTE: return "GTE";
        case cfml40TreeConstants.OP_CONTAINS: return "CONTAINS";
        case cfml40TreeConstants.OP_DOES_NOT_CONTAIN: return "NOT CONTAINS";
        case cfml40TreeConstants.OP_CONCAT:
        case cfml40TreeConstants.OP_CONCAT_ASSIGN: return "&";
        case cfml40TreeConstants.OP_ADD:
        case cfml40TreeConstants.OP_PLUS:
        case cfml40TreeConstants.OP_PLUS_ASSIGN: return "+";
        case cfml40TreeConstants.OP_SUBTRACT:
        case cfml40TreeConstants.OP_NEGATE:
        case cfml40TreeConstants.OP_MINUS_ASSIGN: return "-";
        case cfml40TreeConstants.OP_POWER: return "^";
        case cfml40TreeConstants.OP_MOD:
        case cfml40TreeConstants.OP_MOD_ASSIGN: return "MOD";
        case cfml40TreeConstants.OP_INT_DIV: return "\\";
        case cfml40TreeConstants.OP_MULTIPLY:
        case cfml40TreeConstants.OP_MULT_ASSIGN: return "*";
        case cfml40TreeConstants.OP_DIVIDE:
        case cfml40TreeConstants.OP_DIV_ASSIGN: return "/";
        default: throw new UnknownOperatorException(String.valueOf(id));
        }
    }

    /** The canonical name of an operator as written: "==" and "IS" give "EQ", "&&" gives "AND"... */
    static String canonical(String op) {
        // The text is trimmed and upper-cased, and each run of white space becomes one space, so
        // "is   not" matches "IS NOT". Anything unlisted comes back in that form: "mod" gives
        // "MOD" and "+" stays "+".
        String o = op.trim().toUpperCase().replaceAll("\\s+", " ");
        switch (o) {
        case "==": case "IS": case "EQUAL": return "EQ";
        case "!=": case "<>": case "NEQ": case "IS NOT": case "NOT EQUAL": return "NEQ";
        case ">": case "GREATER THAN": return "GT";
        case ">=": case "GE": case "GREATER THAN OR EQUAL TO": return "GTE";
        case "<": case "LESS THAN": return "LT";
        case "<=": case "LE": case "LESS THAN OR EQUAL TO": return "LTE";
        case "&&": return "AND";
        case "||": return "OR";
        case "!": return "NOT";
        case "%": return "MOD";
        case "DOES NOT CONTAIN": case "NCT": return "NOT CONTAINS";
        case "CT": return "CONTAINS";
        default: return o;
        }
    }

    /** The value of a binary operator that evaluates both its operands. */
    static Object binary(String op, Object a, Object b, boolean precise) {
        switch (canonical(op)) {
        // Without precise, each side goes through Cast._double and the result is a Double; with
        // it, each goes through Cast._BigDecimal and the result is a BigDecimal.
        case "+": return precise ? big(a).add(big(b)) : (Object) (num(a) + num(b));
        case "-": return precise ? big(a).subtract(big(b)) : (Object) (num(a) - num(b));
        case "*": return precise ? big(a).multiply(big(b)) : (Object) (num(a) * num(b));
        // The zero test comes first on both paths: a double division would give Infinity or NaN
        // instead of an error, and BigDecimal would throw ArithmeticException.
        case "/": {
            if (precise) {
                BigDecimal d = big(b);
                if (d.signum() == 0) {
                    throw new DivideByZeroException();
                }
                // DECIMAL128 rounds to 34 digits, so 1 / 3 gives a rounded result where a divide
                // without a context would throw for the endless expansion.
                return big(a).divide(d, MathContext.DECIMAL128);
            }
            double d = num(b);
            if (d == 0) {
                throw new DivideByZeroException();
            }
            return num(a) / d;
        }
        case "\\": {
            // Both sides are truncated to long before dividing, and the divisor is tested after
            // that: 7.9 \ 2.5 is 7 / 2 = 3, and 5 \ 0.5 is a division by zero. precise plays no
            // part.
            long d = (long) num(b);
            if (d == 0) {
                throw new DivideByZeroException();
            }
            return (double) ((long) num(a) / d);
        }
        case "MOD": {
            // This also works on truncated longs, and the result takes the sign of the left side
            // as Java's % does: 7.5 MOD 2 is 1 and -7 MOD 2 is -1.
            long d = (long) num(b);
            if (d == 0) {
                throw new DivideByZeroException();
            }
            return (double) ((long) num(a) % d);
        }
        case "^": return precise ? power(big(a), big(b)) : (Object) Math.pow(num(a), num(b));
        // Always a string join, even of two numbers.
        case "&": return Cast._String(a) + Cast._String(b);
        case "EQ": return compare(a, b) == 0;
        case "NEQ": return compare(a, b) != 0;
        case "GT": return compare(a, b) > 0;
        case "GTE": return compare(a, b) >= 0;
        case "LT": return compare(a, b) < 0;
        case "LTE": return compare(a, b) <= 0;
        case "CONTAINS": return contains(a, b);
        case "NOT CONTAINS": return !contains(a, b);
        // Both values are already evaluated here, so AND and OR do not short-circuit their
        // operands.
        case "AND": return Cast._boolean(a) && Cast._boolean(b);
        case "OR": return Cast._boolean(a) || Cast._boolean(b);
        case "XOR": return Cast._boolean(a) ^ Cast._boolean(b);
        case "EQV": return Cast._boolean(a) == Cast._boolean(b);
        // False only for true IMP false.
        case "IMP": return !Cast._boolean(a) || Cast._boolean(b);
        default: throw new UnknownOperatorException(op);
        }
    }

    /** The value of a unary operator. */
    static Object unary(String op, Object a, boolean precise) {
        switch (canonical(op)) {
        case "-": return precise ? big(a).negate() : (Object) (-num(a));
        case "+": return precise ? big(a) : (Object) num(a);
        case "NOT": return !Cast._boolean(a);
        default: throw new UnknownOperatorException(op);
        }
    }

    private static double num(Object o) {
        return Cast._double(o);
    }

    private static BigDecimal big(Object o) {
        return Cast._BigDecimal(o);
    }

    /** a to the power b: exact for whole non-negative b, rounded for negative or fractional b. */
    private static BigDecimal power(BigDecimal a, BigDecimal b) {
        // b counts as whole when it has no fractional digits once trailing zeros go: 2.00 becomes
        // 2 with scale 0. intValueExact throws ArithmeticException when b is outside the int
        // range.
        if (b.stripTrailingZeros().scale() <= 0) {
            int n = b.intValueExact();
            // A negative power is a division, so it is rounded to DECIMAL128: 2 ^ -1 is 0.5, while
            // 3 ^ -1 has 34 digits.
            return n >= 0 ? a.pow(n) : a.pow(n, MathContext.DECIMAL128);
        }
        // Fractional powers go through double, so only about 16 digits are right. A negative a
        // then gives NaN, which BigDecimal.valueOf rejects with NumberFormatException.
        return BigDecimal.valueOf(Math.pow(a.doubleValue(), b.doubleValue()));
    }

    private static boolean contains(Object a, Object b) {
        // Case is ignored, and an empty b is found in every string.
        return Cast._String(a).toUpperCase().contains(Cast._String(b).toUpperCase());
    }

    /** A number for a comparison: numbers, numeric strings and booleans have one, others null. */
    private static Double numberOf(Object o) {
        // Booleans count as 1 and 0, so true EQ 1 is true.
        if (o instanceof Boolean) {
            return ((Boolean) o).booleanValue() ? 1.0 : 0.0;
        }
        // Dates are kept out of the numeric comparison, so two dates reach the date comparison
        // below.
        if (o instanceof Date) {
            return null;
        }
        if (CfJspPage.internalIsNumeric(o)) {
            return Cast._double(o);
        }
        return null;
    }

    /** Compares two values by the CFML rules; negative, zero or positive. */
    static int compare(Object a, Object b) {
        Double x = numberOf(a);
        Double y = numberOf(b);
        if (x != null && y != null) {
            // Numeric strings compare as numbers: "10" GT "9" is true, where as text it would be
            // false.
            return Double.compare(x, y);
        }
        // Reached when one side is a Boolean and the other a boolean word that numberOf did not
        // take: true EQ "yes" is true.
        if ((a instanceof Boolean || b instanceof Boolean) && CfJspPage.internalIsBoolean(a)
                && CfJspPage.internalIsBoolean(b)) {
            return Boolean.compare(Cast._boolean(a), Cast._boolean(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        // Anything else compares as text without regard to case: "abc" EQ "ABC" is true.
        return Cast._String(a).compareToIgnoreCase(Cast._String(b));
    }
}

package coldfusion.compiler;

import coldfusion.runtime.CFPage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Compiles expressions given at run time (Evaluate, SetVariable, IIf...) with the page grammar.
 * An expression is parsed in the CFEXPR state and evaluated by the tree evaluator; the trees of
 * the most recent expressions are kept.
 */
public class ExprClassLoader {

    private static final int CACHE_SIZE = 500;

    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_$][\\w$]*(\\s*\\.\\s*[A-Za-z_$][\\w$]*)*");

    /**
     * Access order plus removeEldestEntry keep this a least-recently-used cache of at most 500
     * trees.
     */
    private static final Map cache = new LinkedHashMap(16, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > CACHE_SIZE;
        }
    };

    /** The tree of the expression, parsed once. */
    static ExprNode parse(String expr) throws ParseException {
        // The parse runs outside the lock, so two threads may parse the same text; the later tree
        // replaces the earlier one.
        synchronized (cache) {
            ExprNode tree = (ExprNode) cache.get(expr);
            if (tree != null) {
                return tree;
            }
        }
        // Starting the lexer in the CFEXPR state reads the text as one expression rather than as
        // page text.
        cfml40 parser = new cfml40(new cfml40TokenManager(new StringCharStream(expr), cfml40Constants.CFEXPR));
        ExprNode tree = parser.expressionStart();
        synchronized (cache) {
            cache.put(expr, tree);
        }
        return tree;
    }

    public static Object evaluate(String expr, CFPage page) throws ParseException {
        return new EvaluateFunction(parse(expr), false).evaluate(page, null);
    }

    /** Assigns value to the variable that name denotes, such as "a.b[2]". */
    public static void set(String name, Object value, CFPage page) throws ParseException {
        ExprNode target = parse(name);
        // Only a variable reference can be assigned; a runtime call is rejected even though it is
        // one.
        if (!(target instanceof VariableReference) || target instanceof ASTruntimeCall) {
            throw new ParseException(target.getStartToken());
        }
        new EvaluateFunction(target, false).assign(page, value);
    }

    /** Compiles a statement once, to be run many times by EvaluateFunction.evaluate. */
    public static EvaluateFunction compileStatement(String statement) {
        try {
            return new EvaluateFunction(parse(statement), false);
        } catch (ParseException e) {
            throw new coldfusion.runtime.NeoException(e);
        }
    }

    /** True if expr is a plain variable name, perhaps dotted ("a.b"). */
    public static boolean isIdentifierExpr(String expr) {
        // Surrounding whitespace is ignored; "a . b" matches, but "a[1]" does not.
        return expr != null && IDENTIFIER.matcher(expr.trim()).matches();
    }
}

package coldfusion.compiler;

import coldfusion.runtime.CFPage;

/**
 * An analysed expression or statement, run against a page.
 */
public class EvaluateFunction {

    private final Node tree;
    private final boolean precise;

    /** The tree of a template (an ASTstart), a statement or an expression (an ExprNode). */
    public EvaluateFunction(Node tree, boolean precise) {
        this.tree = tree;
        this.precise = precise;
    }

    public Node getTree() {
        return tree;
    }

    /** Runs this against page; args are the values of the function's arguments, or null. */
    public Object evaluate(CFPage page, Object[] args) {
        TreeEvaluator evaluator = new TreeEvaluator(page, precise);
        if (tree instanceof ExprNode) {
            return evaluator.eval(tree);
        }
        return run(evaluator);
    }

    /** Runs the statements of this with evaluator; a return statement's value is the result. */
    Object run(TreeEvaluator evaluator) {
        try {
            evaluator.run(tree);
            return null;
        } catch (TreeEvaluator.ReturnSignal r) {
            return r.value;
        }
    }

    /** Stores value in the variable that this expression names (SetVariable). */
    void assign(CFPage page, Object value) {
        new TreeEvaluator(page, precise).assign(tree, value);
    }
}

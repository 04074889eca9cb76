package coldfusion.compiler;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * A function call: a built-in function, a user-defined function or a method of its stem (the
 * named attribute STEM, as a.b.f(x) has a.b). Child 0 is its ASTfuncparams.
 */
public class ASTruntimeCall extends VariableReference {
    public ASTfuncparams arguments;

    private String functionName;
    private boolean simpleReference = true;

    /** The lower-case names of the page's methods, which the built-in functions are. */
    private static Set builtinNames;

    public ASTruntimeCall(int id) {
        super(id);
    }

    public ASTruntimeCall(String functionName, Token startToken) {
        super(cfml40TreeConstants.JJTRUNTIMECALL);
        this.functionName = functionName;
        setStartToken(startToken);
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setArguments(ASTfuncparams args) {
        arguments = args;
        // Clearing children first leaves the arguments as the only child, child 0.
        children = null;
        jjtAddChild(args, 0);
        args.jjtSetParent(this);
        for (int i = 0; i < args.jjtGetNumChildren(); i++) {
            // Each argument's parent is reset to the list.
            args.jjtGetChild(i).jjtSetParent(args);
        }
    }

    public ASTfuncparams getParameters() {
        return arguments;
    }

    /** True for a call without stem, such as f(x). */
    public boolean hasSimpleReference() {
        return simpleReference;
    }

    public void setSimpleReference(boolean simple) {
        simpleReference = simple;
    }

    /** True for a call without stem of a function the page class has (a built-in function). */
    public boolean isBuiltin() {
        // A call with a stem, such as a.f(), is never built-in, even when its name matches.
        return simpleReference && functionName != null && getBuiltinNames().contains(functionName.toLowerCase());
    }

    /**
     * Built once, on first use; synchronized so every thread sees one complete set.
     */
    private static synchronized Set getBuiltinNames() {
        if (builtinNames == null) {
            Set names = new HashSet();
            Method[] methods = coldfusion.runtime.CFPage.class.getMethods();
            for (int i = 0; i < methods.length; i++) {
                // Every public method counts, inherited ones included, e.g. "tostring" from
                // Object.
                names.add(methods[i].getName().toLowerCase());
            }
            builtinNames = names;
        }
        return builtinNames;
    }
}

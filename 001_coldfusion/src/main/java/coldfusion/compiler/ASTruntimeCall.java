package coldfusion.compiler;

/** A function call: a built-in function, a user-defined function or a method of its stem. */
public class ASTruntimeCall extends VariableReference {
    public ASTfuncparams arguments;

    public ASTruntimeCall(int id) {
        super(id);
    }

    public ASTruntimeCall(String functionName, Token startToken) {
        super(cfml40TreeConstants.JJTRUNTIMECALL);
        throw new UnsupportedOperationException("not written yet");
    }

    public String getFunctionName() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setArguments(ASTfuncparams args) {
        throw new UnsupportedOperationException("not written yet");
    }

    public ASTfuncparams getParameters() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** True for a call without stem, such as f(x). */
    public boolean hasSimpleReference() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setSimpleReference(boolean simple) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isBuiltin() {
        throw new UnsupportedOperationException("not written yet");
    }
}

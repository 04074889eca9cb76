package coldfusion.compiler;

/** A function: cffunction, a script function or a closure. */
public class ASTfunctionDefinition extends Node {
    public String functionName;

    public ASTfunctionDefinition(int id) {
        super(id);
    }

    public ASTfunctionDefinition() {
        this(cfml40TreeConstants.JJTFUNCTIONDEFINITION);
    }

    public boolean isClosure() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setNameForClosure(String name, boolean insideTag) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Token getNameToken() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setName(Token name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setParameterdefinition(ASTparameterDefinition params) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** True if name is a local variable of this function. */
    public boolean isLocalReference(String name) {
        throw new UnsupportedOperationException("not written yet");
    }
}

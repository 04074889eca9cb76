package coldfusion.compiler;

/** A cfargument tag, or a parameter of a script function turned into one. */
public class ASTcfargument extends TagNode {
    public String paramName;

    public ASTcfargument(int id) {
        super(id);
    }

    public void setAttrList(ASTexprlist list) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Registers this argument with its function's parameter definition. */
    public void registerArgument(ASTparameterDefinition paramDef) {
        throw new UnsupportedOperationException("not written yet");
    }
}

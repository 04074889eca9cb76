package coldfusion.compiler;

/** A variable named by one name (a scope name such as "variables" too). */
public class ASTsimpleVariableReference extends VariableReference {
    /**
     * Null when made from an id only; the Token constructor sets it.
     */
    private String name;
    private boolean implicitVariable;

    public ASTsimpleVariableReference(int id) {
        super(id);
    }

    public ASTsimpleVariableReference(Token name) {
        super(cfml40TreeConstants.JJTSIMPLEVARIABLEREFERENCE);
        this.name = name.image;
        setStartToken(name);
        setEndToken(name);
    }

    public String getName() {
        return name;
    }

    /** The name as written. */
    public String getCodegenVariableName() {
        // The name goes out unchanged: no case change and no scope prefix.
        return name;
    }

    /** Marks a variable the compiler made up (an initializer's or an index's temporary). */
    public void setImplicitVariable(boolean implicit) {
        implicitVariable = implicit;
    }

    public boolean isImplicitVariable() {
        return implicitVariable;
    }
}

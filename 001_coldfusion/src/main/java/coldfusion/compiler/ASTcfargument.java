package coldfusion.compiler;

/**
 * A cfargument tag, or a parameter of a script function turned into one. It is a child of its
 * function's ASTparameterDefinition; attrList holds its attributes (name, type, required,
 * default...); paramName is its name.
 */
public class ASTcfargument extends TagNode {
    public String paramName;

    public ASTcfargument(int id) {
        super(id);
        setTagName("cfargument");
    }

    public void setAttrList(ASTexprlist list) {
        attrList = list;
        list.jjtSetParent(this);
        // Each attribute's parent becomes the list, not this tag.
        for (int i = 0; i < list.jjtGetNumChildren(); i++) {
            ASTtagAttribute a = (ASTtagAttribute) list.jjtGetChild(i);
            a.jjtSetParent(list);
            // Only a constant name sets paramName; with several name attributes the last constant
            // one counts.
            if ("name".equalsIgnoreCase(a.getName()) && a.getConstantValue() != null) {
                paramName = a.getConstantValue().image;
            }
        }
        indexAttributes();
    }

    /** Registers this argument with its function's parameter definition. */
    public void registerArgument(ASTparameterDefinition paramDef) {
        // Set the parent before registering; register reads paramName, so setAttrList must already
        // have run.
        jjtSetParent(paramDef);
        paramDef.register(this);
    }
}

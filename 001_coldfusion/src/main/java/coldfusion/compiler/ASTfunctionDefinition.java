package coldfusion.compiler;

import java.util.HashSet;
import java.util.Set;

/**
 * A function: cffunction, a script function or a closure (an expression). Child 0 is its
 * ASTparameterDefinition, the other children are its body's statements. attrList holds its
 * attributes (name, access, returntype, output, hint, and /** *&#47; metadata).
 */
public class ASTfunctionDefinition extends ExprNode {
    public String functionName;

    /** The function's attributes as ASTtagAttribute children; not a child. */
    public ASTexprlist attrList;

    private Token nameToken;
    private boolean closure;
    private boolean renamedInsideTag;
    private ASTparameterDefinition parameters;
    /**
     * Names are stored upper-cased, so lookups ignore case.
     */
    private final Set locals = new HashSet();

    public ASTfunctionDefinition(int id) {
        super(id);
    }

    public ASTfunctionDefinition() {
        // Without an id the node is of the function definition kind.
        this(cfml40TreeConstants.JJTFUNCTIONDEFINITION);
    }

    public boolean isClosure() {
        return closure;
    }

    public void setClosure(boolean closure) {
        this.closure = closure;
    }

    /** Gives the function the name it is known by; insideTag when it stands in a cffunction tag. */
    public void setNameForClosure(String name, boolean insideTag) {
        functionName = name;
        renamedInsideTag = insideTag;
    }

    public boolean isRenamedInsideTag() {
        return renamedInsideTag;
    }

    public Token getNameToken() {
        return nameToken;
    }

    public void setName(Token name) {
        nameToken = name;
        // Call setClosure before setName: only then does a closure get no name from its token.
        functionName = closure ? null : name.image;
    }

    public void setParameterdefinition(ASTparameterDefinition params) {
        parameters = params;
        params.jjtSetParent(this);
    }

    public ASTparameterDefinition getParameterDefinition() {
        return parameters;
    }

    /** The value of the named attribute, or null. */
    public ExprNode getAttrNode(String name) {
        for (int i = 0; attrList != null && i < attrList.jjtGetNumChildren(); i++) {
            ASTtagAttribute a = (ASTtagAttribute) attrList.jjtGetChild(i);
            // Case ignored; the first attribute of that name wins.
            if (a.getName().equalsIgnoreCase(name)) {
                return (ExprNode) a.getValueNode();
            }
        }
        return null;
    }

    /** Records name as a local (var) variable of this function. */
    public void registerLocal(String name) {
        // e.g. "myVar" and "MYVAR" record the same local.
        locals.add(name.toUpperCase());
    }

    /** True if name is a local variable of this function. */
    public boolean isLocalReference(String name) {
        // A null name is never local.
        return name != null && locals.contains(name.toUpperCase());
    }
}

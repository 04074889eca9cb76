package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;

/** The parameters of a function: one ASTcfargument child per parameter, in order. */
public class ASTparameterDefinition extends Node {
    private final List names = new ArrayList();

    public ASTparameterDefinition(int id) {
        super(id);
    }

    /** Adds a parameter of that name with no other attributes. */
    public void addParameter(Token name) {
        ASTcfargument arg = new ASTcfargument(cfml40TreeConstants.JJTCFARGUMENT);
        arg.setParser(parser);
        arg.setStartToken(name);
        ASTexprlist list = new ASTexprlist(cfml40TreeConstants.JJTEXPRLIST);
        ASTtagAttribute attr = new ASTtagAttribute(cfml40TreeConstants.JJTTAGATTRIBUTE);
        // Named "name" so that setAttrList takes the token as paramName.
        attr.setName(Token.newToken(0, "name"));
        attr.setConstantValue(name);
        list.jjtAddChild(attr, 0);
        // setAttrList must come before registerArgument, since register reads the paramName it
        // sets.
        arg.setAttrList(list);
        // Appended as the last child, keeping parameter order.
        jjtAddChild(arg, jjtGetNumChildren());
        arg.registerArgument(this);
    }

    void register(ASTcfargument arg) {
        // Names are not checked, so a repeated name is stored twice.
        names.add(arg.paramName);
    }

    /** The parameter names in order. */
    public List getParameterNames() {
        return names;
    }
}

package coldfusion.compiler;

import java.util.HashMap;
import java.util.Map;

/**
 * The root of a page's parse tree. Its children are the page's items in order: ASTliteral text,
 * ASTcfscriptStatement (cfset, cfif, cfscript...), ASTcftag, ASTcfloop, ASTcftry, ASTcfswitch,
 * ASTfunctionDefinition, ASTcfimport. For a component or interface (cfcomponent or script),
 * attrList holds its attributes and the children are its body.
 */
public class ASTstart extends Node {
    /** Nodes factored out of the tree, by key. */
    public Map factoredNodes;

    /** The component's attributes as ASTtagAttribute children; not a child. */
    public ASTexprlist attrList;

    /** The component's attribute values by lower-case name, made by initAttr(). */
    public Map attributes = new HashMap();

    public ASTstart(int id) {
        super(id);
    }

    public boolean isComponent() {
        // Without a parser the page is never taken for a component.
        return parser != null && parser.isComponent();
    }

    /** Fills attributes from attrList. */
    public void initAttr() {
        // A fresh map on each call, so no stale entries from an earlier call remain.
        attributes = new HashMap();
        for (int i = 0; attrList != null && i < attrList.jjtGetNumChildren(); i++) {
            ASTtagAttribute a = (ASTtagAttribute) attrList.jjtGetChild(i);
            // Keys are lower-cased; with a repeated name the later attribute wins.
            attributes.put(a.getName().toLowerCase(), a.getValueNode());
        }
    }

    /** Puts each named function of the page into factored under its upper-case name. */
    public void factorNodes(Map factored) {
        factor(this, factored);
    }

    private static void factor(Node n, Map factored) {
        for (int i = 0; i < n.jjtGetNumChildren(); i++) {
            Node c = n.jjtGetChild(i);
            // A named function is stored and not searched further, so functions nested in it are
            // not factored; a closure is searched for named functions inside it.
            if (c instanceof ASTfunctionDefinition && !((ASTfunctionDefinition) c).isClosure()) {
                String name = ((ASTfunctionDefinition) c).functionName;
                if (name != null) {
                    // A later function of the same name replaces an earlier one.
                    factored.put(name.toUpperCase(), c);
                }
            } else {
                factor(c, factored);
            }
        }
    }
}

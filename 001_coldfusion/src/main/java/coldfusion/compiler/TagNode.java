package coldfusion.compiler;

import java.util.Hashtable;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagInfo;

import coldfusion.jsp.JSTTagInfo;

/**
 * A node that stands for a tag: its name, its attributes (as a list of attribute nodes and by
 * name) and what the analysis found out about its handler.
 * <p>
 * attrList holds one ASTtagAttribute per attribute, in the written order; it is not a child.
 * The children are the tag's body (for a generic tag, what stood between its start and end tag).
 */
public abstract class TagNode extends Node {
    /**
     * Null for a tag with no attributes until putAttrNode makes one.
     */
    public ASTexprlist attrList;

    /**
     * The attribute values by lower-case name, as javax.servlet.jsp.tagext.TagData takes them: the
     * text of a constant value, TagData.REQUEST_TIME_VALUE for an expression.
     */
    public Hashtable attrMap = new Hashtable();

    public TagInfo tagInfo;

    /** The template info of a tag written in CFML (custom or imported tag), else null. */
    public JSTTagInfo templateInfo;

    public Class tagClass;
    public int tagCount;
    public String tagVar;
    public int slot;

    private String tagName;
    private boolean empty;
    private Token endTag;
    private boolean calledFromScript;
    private boolean escapeSingleQuotes;

    public TagNode(int id) {
        super(id);
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String name) {
        tagName = name;
    }

    /** True for a tag without body, such as one closed with "/>". */
    public boolean isEmpty() {
        return empty;
    }

    /** Marks the tag as one without body. */
    public void setEmpty() {
        empty = true;
    }

    public boolean hasEndTag() {
        return endTag != null;
    }

    /** Records the ">" of the tag's end tag (or the "}" of its body in script). */
    public void setEndTag(Token t) {
        // Also moves the end token, so the node's span reaches the end tag.
        endTag = t;
        setEndToken(t);
    }

    /** True for a tag written in script (include "x"; lock name="l" {...}). */
    public boolean isCalledFromScript() {
        return calledFromScript;
    }

    public void setCalledFromScript(boolean fromScript) {
        calledFromScript = fromScript;
    }

    /** True if the attributes are given as a struct through attributeCollection. */
    public boolean containsArgumentsAttr() {
        // Matched by name without regard to case.
        return findAttribute("attributeCollection") != null;
    }

    public ExprNode getAttrNode(String name) {
        ASTtagAttribute a = findAttribute(name);
        return a == null ? null : (ExprNode) a.getValueNode();
    }

    /** The attribute's value; a missing attribute is an error. */
    public ExprNode getRequiredAttrNode(String name) {
        ExprNode value = getAttrNode(name);
        if (value == null) {
            // The error is placed at the tag's start.
            ParseException missing = new ParseException(getStartToken());
            missing.setMessage("The tag " + tagName + " requires the attribute " + name + ".");
            throw missing;
        }
        return value;
    }

    /** Sets the value of the named attribute, adding it to attrList if the tag has none yet. */
    public void putAttrNode(String name, ExprNode value) {
        ASTtagAttribute a = findAttribute(name);
        // An existing attribute, its name matched without case, keeps its written name and place;
        // only its value changes.
        if (a == null) {
            a = new ASTtagAttribute(cfml40TreeConstants.JJTTAGATTRIBUTE);
            a.setParser(parser);
            // The made-up name token has kind 0 and no position.
            Token nameToken = Token.newToken(0, name);
            a.setName(nameToken);
            // The list is made with this tag as parent but is not added as a child, just as for a
            // parsed tag.
            if (attrList == null) {
                attrList = new ASTexprlist(cfml40TreeConstants.JJTEXPRLIST);
                attrList.jjtSetParent(this);
            }
            a.jjtSetParent(attrList);
            attrList.jjtAddChild(a, attrList.jjtGetNumChildren());
        }
        // The value is set before the attribute is indexed, so attrMap follows the new value.
        a.setRuntimeValue(value);
        indexAttribute(a);
    }

    /** Fills attrMap from attrList. */
    public void indexAttributes() {
        if (attrList != null) {
            for (int i = 0; i < attrList.jjtGetNumChildren(); i++) {
                indexAttribute((ASTtagAttribute) attrList.jjtGetChild(i));
            }
        }
    }

    private void indexAttribute(ASTtagAttribute a) {
        Token constant = a.getConstantValue();
        // attrMap is a Hashtable, so neither key nor value may be null. The key is lower-cased
        // while findAttribute ignores case, so "Name" and "NAME" share one entry.
        attrMap.put(a.getName().toLowerCase(), constant != null ? (Object) constant.image : TagData.REQUEST_TIME_VALUE);
    }

    private ASTtagAttribute findAttribute(String name) {
        if (attrList != null) {
            for (int i = 0; i < attrList.jjtGetNumChildren(); i++) {
                ASTtagAttribute a = (ASTtagAttribute) attrList.jjtGetChild(i);
                // The first match wins; a later attribute of the same name is never found.
                if (a.getName().equalsIgnoreCase(name)) {
                    return a;
                }
            }
        }
        return null;
    }

    /** The handler class that tagInfo names, or null when it can't be loaded. */
    public Class getTagClass(TagInfo tagInfo) {
        try {
            // With initialize false the class is loaded without running its static initializers.
            // Only ClassNotFoundException gives null; errors such as NoClassDefFoundError pass
            // through.
            return Class.forName(tagInfo.getTagClassName(), false, TagNode.class.getClassLoader());
        } catch (ClassNotFoundException notThere) {
            return null;
        }
    }

    /** For cfquery: single quotes in the values of its #expr# parts are doubled. */
    public void setEscapeSingleQuotes(boolean escape) {
        escapeSingleQuotes = escape;
    }

    public boolean getEscapeSingleQuotes() {
        return escapeSingleQuotes;
    }
}

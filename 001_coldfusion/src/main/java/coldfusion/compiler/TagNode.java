package coldfusion.compiler;

import java.util.Hashtable;

import javax.servlet.jsp.tagext.TagInfo;

import coldfusion.jsp.JSTTagInfo;

/**
 * A node that stands for a tag: its name, its attributes (as a list of attribute nodes and by
 * name) and what the analysis found out about its handler.
 */
public abstract class TagNode extends Node {
    public ASTexprlist attrList;

    /** The attribute values by name, as javax.servlet.jsp.tagext.TagData takes them. */
    public Hashtable attrMap = new Hashtable();

    public TagInfo tagInfo;

    /** The template info of a tag written in CFML (custom or imported tag), else null. */
    public JSTTagInfo templateInfo;

    public Class tagClass;
    public int tagCount;
    public String tagVar;
    public int slot;

    public TagNode(int id) {
        super(id);
    }

    public String getTagName() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setTagName(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** True for a tag without body, such as one closed with "/>". */
    public boolean isEmpty() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean hasEndTag() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isCalledFromScript() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean containsArgumentsAttr() {
        throw new UnsupportedOperationException("not written yet");
    }

    public ExprNode getAttrNode(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The attribute's value; a missing attribute is an error. */
    public ExprNode getRequiredAttrNode(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void putAttrNode(String name, ExprNode value) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The handler class that tagInfo names. */
    public Class getTagClass(TagInfo tagInfo) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setEscapeSingleQuotes(boolean escape) {
        throw new UnsupportedOperationException("not written yet");
    }
}

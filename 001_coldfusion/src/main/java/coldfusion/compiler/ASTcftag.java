package coldfusion.compiler;

/**
 * A tag that is not one of the grammar's own (cfoutput, cfinclude, cfparam, cfthrow, cfabort,
 * cfhttp, prefix:name...), in tag syntax or called from script. Its attributes are in attrList;
 * its children are its body: the items between its start tag and its matching end tag (or the
 * statements of its script body). isEmpty() is true for "/>" and for an end tag right after the
 * start tag; hasEndTag() for a matched end tag.
 */
public class ASTcftag extends TagNode {

    /**
     * No tag name is set here, since this one type stands for many tags.
     */
    public ASTcftag(int id) {
        super(id);
    }
}

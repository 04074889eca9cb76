package coldfusion.compiler;

/**
 * The implicit body of a tag: the analysis moves the tag's children under it.
 */
public class TagBodyNode extends Node {

    public TagBodyNode(TagNode tag) {
        super(0);
        // The tag becomes its parent, but the body is not added to the tag's children here.
        jjtSetParent(tag);
        setParser(tag.parser);
        setStartToken(tag.getStartToken());
        setEndToken(tag.getEndToken());
    }
}

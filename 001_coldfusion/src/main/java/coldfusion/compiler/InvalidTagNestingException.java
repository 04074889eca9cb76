package coldfusion.compiler;

/**
 * A tag that may only stand inside another (cfelse in cfif, cfcatch in cftry...) found
 * elsewhere.
 */
public class InvalidTagNestingException extends ParseException {
    /** The tag it must stand in, e.g. "CFIF". */
    public String parentTag;

    public InvalidTagNestingException(Token tag, String parentTag) {
        // The misplaced tag's token places the error in the page.
        super(tag);
        this.parentTag = parentTag;
    }
}

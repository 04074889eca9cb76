package coldfusion.compiler;

/** An end tag without its start tag. */
public class UnmatchedEndTagException extends ParseException {

    /**
     * tagName is the token of the unmatched end tag's name, passed on to ParseException.
     */
    public UnmatchedEndTagException(Token tagName) {
        super(tagName);
    }
}

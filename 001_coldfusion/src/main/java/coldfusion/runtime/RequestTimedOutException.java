package coldfusion.runtime;

/**
 * The request ran past its time limit; tagName names the tag that noticed it.
 */
public class RequestTimedOutException extends NeoException {
    private static final long serialVersionUID = 1L;

    /**
     * The tag name is a public field, which callers may read or set.
     */
    public String tagName;

    public RequestTimedOutException(String tagName) {
        this.tagName = tagName;
        // The tag name ends the message, as in "... Tag: CFLOOP".
        msg = "The request has exceeded the allowable time limit Tag: " + tagName;
    }
}

package coldfusion.tagext.lang;

/**
 * A registry branch or entry that does not exist.
 */
public class NodeNotFoundException extends Exception {
    /**
     * Has no message or cause; the exception's type alone says that the node is missing.
     */
    private static final long serialVersionUID = 1L;
}

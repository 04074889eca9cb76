package coldfusion.runtime;

/**
 * CreateObject was asked for an object type it does not know.
 */
public class UnknownObjectTypeException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public String type;

    /**
     * The type is kept in a field and also named in the message.
     */
    public UnknownObjectTypeException(String type) {
        this.type = type;
        msg = "The object type " + type + " is not supported here.";
    }
}

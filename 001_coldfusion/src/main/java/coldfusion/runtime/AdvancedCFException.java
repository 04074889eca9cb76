package coldfusion.runtime;

/**
 * An application error whose type name is given by the subclass.
 */
public class AdvancedCFException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    /** The error's CFML type, which cfcatch matches and reports. */
    public String getType() {
        // Subclasses override this. The base reports the plain Application type.
        return "Application";
    }
}

package coldfusion.runtime;

/**
 * GetBaseTagData found no ancestor tag of the given name.
 */
public class BaseTagNotFoundException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public String baseTagName;
    public String functionName;

    /**
     * Only keeps the two names in public fields; no message text is built here.
     */
    public BaseTagNotFoundException(String baseTagName, String functionName) {
        this.baseTagName = baseTagName;
        this.functionName = functionName;
    }
}

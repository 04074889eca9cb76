package coldfusion.compiler;

/** An error in translating cfclient code to JavaScript. */
public class JSException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * It is unchecked, so translation code need not declare it.
     */
    public JSException(String message) {
        super(message);
    }
}

package coldfusion.util;

/**
 * Carries a checked exception through code that may throw only unchecked ones.
 */
public class RuntimeWrapper extends RuntimeException {

    public RuntimeWrapper(Throwable cause) {
        // getCause() gives back the wrapped exception.
        super(cause);
    }
}

package coldfusion.runtime;

/**
 * Keeps the running applications' scopes by application name.
 */
public class ApplicationScopeTracker {

    /** The scope of the named application, or null when it is not running. */
    public static ApplicationScope getApplicationScope(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void stopApplication(String name) {
        throw new UnsupportedOperationException("not written yet");
    }
}

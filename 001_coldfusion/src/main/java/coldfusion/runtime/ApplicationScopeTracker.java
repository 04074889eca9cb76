package coldfusion.runtime;

/**
 * Keeps the running applications' scopes by application name.
 */
public class ApplicationScopeTracker {

    /** The running applications' scopes by lower-case name. */
    private static final java.util.Map<String, ApplicationScope> scopes = new java.util.concurrent.ConcurrentHashMap<String, ApplicationScope>();

    /** The scope of the named application, or null when it is not running. */
    public static ApplicationScope getApplicationScope(String name) {
        return name == null ? null : scopes.get(name.toLowerCase());
    }

    /** The running scope of the named application; a new one when it does not run. */
    static synchronized ApplicationScope connect(String name, long timeout) {
        ApplicationScope scope = getApplicationScope(name);
        if (scope == null) {
            scope = new ApplicationScope(name, timeout);
            scopes.put(name.toLowerCase(), scope);
        }
        return scope;
    }

    public static void stopApplication(String name) {
        throw new UnsupportedOperationException("not written yet");
    }
}

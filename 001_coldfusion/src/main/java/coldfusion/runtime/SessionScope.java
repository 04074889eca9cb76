package coldfusion.runtime;

/**
 * The session scope of one user of one application.
 */
public class SessionScope extends LocalScope {

    /** How long the session may stay idle before it ends. */
    public long getMaxInactiveInterval() {
        throw new UnsupportedOperationException("not written yet");
    }
}

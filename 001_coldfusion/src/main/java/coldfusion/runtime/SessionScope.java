package coldfusion.runtime;

/**
 * The session scope of one user of one application, keyed by its CFID and CFTOKEN; it ends when
 * it has been idle longer than its timeout.
 */
public class SessionScope extends LocalScope {

    private final long created = System.currentTimeMillis();
    /**
     * Volatile so a thread checking expiry sees the latest touch() from a request thread.
     */
    private volatile long lastAccess = created;
    /** The idle time (ms) after which the session ends. */
    private long timeout;
    private boolean isNew = true;
    /** CSRFGenerateToken's tokens by key (lower case); not session variables. */
    private final java.util.Map<String, String> csrfTokens = new java.util.concurrent.ConcurrentHashMap<String, String>();

    public SessionScope(String appName, String cfid, String cftoken, long timeout) {
        this.timeout = timeout;
        bindName("cfid", cfid);
        bindName("cftoken", cftoken);
        // For example app "shop", cfid "12", cftoken "34" give sessionid "shop_12_34".
        bindName("sessionid", appName + "_" + cfid + "_" + cftoken);
    }

    /** How long (ms) the session may stay idle before it ends. */
    public long getMaxInactiveInterval() {
        return timeout;
    }

    public java.util.Map<String, String> getCSRFTokens() {
        return csrfTokens;
    }

    public long getCreationTime() {
        return created;
    }

    public long getLastAccessedTime() {
        return lastAccess;
    }

    /** True while the request that created the session runs. */
    public boolean isNew() {
        return isNew;
    }

    boolean isExpired() {
        // Strictly greater: a session idle exactly timeout ms is still live.
        return System.currentTimeMillis() - lastAccess > timeout;
    }

    /** Marks the session used now by a later request, with timeout (ms) from here. */
    void touch(long timeout) {
        // The new timeout replaces the one given at creation.
        this.timeout = timeout;
        lastAccess = System.currentTimeMillis();
        isNew = false;
    }
}

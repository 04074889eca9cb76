package coldfusion.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application scope of one named application, with its settings.
 */
public class ApplicationScope extends LocalScope {

    private final String name;
    /**
     * Starts true; ApplicationScopeTracker.connect clears it when a later request finds the scope
     * already running.
     */
    private boolean isNew = true;
    private String applicationPath;
    private Map settingsMap;
    private ApplicationSettings settings;
    /** The settings' content as last applied, before any change made to them while applying. */
    String settingsDescribed;
    /** How long (ms) the application lives without a request; when it was last used. */
    private long timeout;
    /**
     * Volatile so that a thread checking expiry sees the latest touch without holding a lock.
     */
    private volatile long lastAccess = System.currentTimeMillis();
    /** The application's sessions by CFID_CFTOKEN. */
    private final Map<String, SessionScope> sessions = new ConcurrentHashMap<String, SessionScope>();
    /** The Application.cfc that connected the application last, or null. */
    TemplateProxy component;

    /** Held while a request connects to the application: the others wait until its onApplicationStart ran. */
    final Object startLock = new Object();

    public ApplicationScope(String name, long timeout) {
        this.name = name;
        this.timeout = timeout;
        // The name is also bound in the scope itself under the key applicationname.
        bindName("applicationname", name);
    }

    public String getName() {
        return name;
    }

    /** True when the scope was created by the current request. */
    public boolean isNew() {
        return isNew;
    }

    /** The request that created the scope is done with it: later requests find it running. */
    void setNotNew() {
        isNew = false;
    }

    /** The path of the page that started the application. */
    public String getApplicationPath() {
        return applicationPath;
    }

    public void setApplicationPath(String path) {
        applicationPath = path;
    }

    public ApplicationSettings getApplicationSettings() {
        return settings;
    }

    /** The application's settings as the cfapplication tag or Application.cfc gave them. */
    public Map getApplicationSettingsMap() {
        return settingsMap;
    }

    void setApplicationSettingsMap(Map map) {
        settingsMap = map;
        // The map and the parsed settings are always replaced together, so they never disagree.
        settings = new ApplicationSettings(map);
    }

    public boolean getStoreloginCredentialInSession() {
        // False when no settings were given or loginstorage is missing; the value matches in any
        // case.
        return settingsMap != null && "session".equalsIgnoreCase((String) settingsMap.get("loginstorage"));
    }

    /** Marks the application used now, with timeout (ms) as its time to live from here. */
    void touch(long timeout) {
        this.timeout = timeout;
        lastAccess = System.currentTimeMillis();
    }

    boolean isExpired() {
        // Strictly more than timeout: with timeout 1000 and the last access at 5000, the scope is
        // expired at 6001 but not at 6000.
        return System.currentTimeMillis() - lastAccess > timeout;
    }

    /** The application's sessions by CFID_CFTOKEN. */
    Map<String, SessionScope> getSessions() {
        return sessions;
    }
}

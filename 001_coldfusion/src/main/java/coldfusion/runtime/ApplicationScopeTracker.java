package coldfusion.runtime;

import java.util.Iterator;

/**
 * Keeps the running applications' scopes by application name. An application lives until it has
 * had no request for its timeout or until ApplicationStop(); the application event listeners are
 * told when one stops.
 */
public class ApplicationScopeTracker {

    /** The running applications' scopes by lower-case name. */
    private static final java.util.Map<String, ApplicationScope> scopes = new java.util.concurrent.ConcurrentHashMap<String, ApplicationScope>();

    /** The scope of the named application, or null when it is not running. */
    public static ApplicationScope getApplicationScope(String name) {
        // Keys are lower-cased, so names match in any case; a null name gives null instead of an
        // exception.
        return name == null ? null : scopes.get(name.toLowerCase());
    }

    /** Whether a running application has the session of the key (CFID_CFTOKEN). */
    static boolean hasSession(String key) {
        // Looks through every running application, so the cost grows with their number.
        for (ApplicationScope running : scopes.values()) {
            if (running.getSessions().containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The running scope of the named application, used now with timeout (ms); a new one when it
     * does not run or its timeout passed (every application whose timeout passed is stopped).
     */
    static synchronized ApplicationScope connect(String name, long timeout) {
        // applications whose timeout passed stop now
        for (ApplicationScope running : scopes.values()) {
            // Removing from a ConcurrentHashMap while iterating its values throws no
            // ConcurrentModificationException, so expired applications can stop inside the loop.
            if (running.isExpired()) {
                stopApplication(running.getName());
            }
        }
        ApplicationScope scope = getApplicationScope(name);
        if (scope == null) {
            scope = new ApplicationScope(name, timeout);
            // Lower-cased the same way as in getApplicationScope, or the scope would never be
            // found again.
            scopes.put(name.toLowerCase(), scope);
        } else {
            scope.setNotNew();
        }
        // Also runs for a new scope; the connecting request's timeout replaces the one stored
        // before.
        scope.touch(timeout);
        return scope;
    }

    /**
     * Synchronized with connect, so a stop and a connect never interleave; nothing happens when
     * the application is not running.
     */
    public static synchronized void stopApplication(String name) {
        ApplicationScope scope = getApplicationScope(name);
        if (scope == null) {
            return;
        }
        for (Iterator i = EventListeners.getApplicationEventListeners().iterator(); i.hasNext();) {
            ((ApplicationEventListener) i.next()).beforeApplicationStop(scope);
        }
        // Removed before onApplicationEnd, so getApplicationScope already gives null for this name
        // while the handler runs.
        scopes.remove(name.toLowerCase());
        fireEnd(scope, "onApplicationEnd", new Object[] { scope });
        // Cleared only after onApplicationEnd, so the handler can still see the sessions.
        scope.getSessions().clear();
        for (Iterator i = EventListeners.getApplicationEventListeners().iterator(); i.hasNext();) {
            ((ApplicationEventListener) i.next()).onApplicationStop(scope);
        }
    }

    /**
     * Runs the application's Application.cfc event (onApplicationEnd, onSessionEnd) in the current
     * request, when it has one; its error is logged and does not end the request.
     */
    static void fireEnd(ApplicationScope app, String event, Object[] args) {
        coldfusion.filter.FusionContext fc = coldfusion.filter.FusionContext.getCurrent();
        // Nothing runs without an Application.cfc, without the event method or outside a request
        // with a page.
        if (app.component == null || app.component.resolveMethod(event) == null || fc == null || fc.pageContext == null) {
            return;
        }
        try {
            app.component.invoke(event, args, fc.pageContext);
        } catch (Throwable t) {
            coldfusion.log.CFLogs.APPLICATION_LOG.error(event + " of application " + app.getName(), t);
        }
    }
}

package coldfusion.server.j2ee;

import coldfusion.log.CFLogs;

/**
 * Switches the JVM's security manager as sandbox security needs.
 */
public class SecurityHelper {

    public SecurityHelper() {
    }

    /**
     * With sandbox security on, the JVM gets a security manager when it has none; a JVM that
     * does not allow one (Java 17 without -Djava.security.manager=allow) keeps running without
     * it, which is logged.
     */
    public void setSanboxSecuritySwitches(boolean sandboxEnabled) {
        // This only ever installs a manager. Turning sandbox security off leaves an installed
        // manager in place.
        if (sandboxEnabled && System.getSecurityManager() == null) {
            try {
                System.setSecurityManager(new SecurityManager());
            } catch (UnsupportedOperationException | SecurityException e) {
                CFLogs.SERVER_LOG.warn("Sandbox security is on, but the JVM runs without a security manager: " + e);
            }
        }
    }
}

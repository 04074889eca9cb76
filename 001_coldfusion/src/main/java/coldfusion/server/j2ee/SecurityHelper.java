package coldfusion.server.j2ee;

/**
 * Switches the JVM's security manager as sandbox security needs.
 */
public class SecurityHelper {

    public SecurityHelper() {
    }

    public void setSanboxSecuritySwitches(boolean sandboxEnabled) {
        throw new UnsupportedOperationException("not written yet");
    }
}

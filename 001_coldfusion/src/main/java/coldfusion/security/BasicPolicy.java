package coldfusion.security;

import java.security.Policy;
import java.util.Hashtable;

/**
 * The sandbox policy: the permissions of each sandbox on top of the policy it replaces.
 */
public class BasicPolicy extends Policy {

    private final Policy parent;

    public BasicPolicy(Policy parent, Hashtable permissions) {
        this.parent = parent;
        setNewPermissions(permissions);
    }

    /** Replaces the sandboxes' permissions, keyed by sandbox. */
    public void setNewPermissions(Hashtable permissions) {
        throw new UnsupportedOperationException("not written yet");
    }
}

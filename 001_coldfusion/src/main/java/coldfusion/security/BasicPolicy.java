package coldfusion.security;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.ProtectionDomain;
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

    public PermissionCollection getPermissions(CodeSource codesource) {
        throw new UnsupportedOperationException("not written yet");
    }

    public PermissionCollection getPermissions(ProtectionDomain domain) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean implies(ProtectionDomain domain, Permission permission) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void refresh() {
        throw new UnsupportedOperationException("not written yet");
    }
}

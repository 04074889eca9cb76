package coldfusion.security;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * The sandbox policy: the permissions of each sandbox on top of the policy it replaces. A sandbox
 * is keyed by its folder (a trailing "/-" or "/*" is allowed); code whose location lies in a
 * sandbox folder (a template run by the page runner) has just that sandbox's permissions, the
 * innermost folder winning; any other code has what the replaced policy gives it.
 */
public class BasicPolicy extends Policy {

    private final Policy parent;
    /**
     * Only ever replaced whole, never changed in place, so a lookup sees one complete set of
     * sandboxes without locking.
     */
    private volatile Map<String, PermissionCollection> sandboxes = new HashMap<String, PermissionCollection>();

    public BasicPolicy(Policy parent, Hashtable permissions) {
        this.parent = parent;
        setNewPermissions(permissions);
    }

    /** Replaces the sandboxes' permissions, keyed by sandbox. */
    public void setNewPermissions(Hashtable permissions) {
        Map<String, PermissionCollection> folders = new HashMap<String, PermissionCollection>();
        Iterator keys = permissions.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            String folder = key.replace('\\', '/');
            if (folder.endsWith("/-") || folder.endsWith("/*")) {
                folder = folder.substring(0, folder.length() - 2);
            }
            while (folder.endsWith("/")) {
                folder = folder.substring(0, folder.length() - 1);
            }
            // The trailing slash keeps sandbox "/a/b/" from matching code in "/a/bc".
            folders.put(folder + "/", (PermissionCollection) permissions.get(key));
        }
        // Published only once complete, so a concurrent lookup sees either the old sandboxes or
        // the new ones.
        sandboxes = folders;
    }

    /** The permissions of the innermost sandbox holding the code's location; null outside every sandbox. */
    private PermissionCollection sandbox(CodeSource source) {
        if (source == null || source.getLocation() == null || !"file".equals(source.getLocation().getProtocol())) {
            return null;
        }
        String path;
        try {
            // A location that does not form a valid file URI counts as lying outside every
            // sandbox.
            path = new File(source.getLocation().toURI()).getPath().replace('\\', '/');
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
        String best = null;
        for (String folder : sandboxes.keySet()) {
            // This is a case-sensitive prefix match, and the longest matching folder is the
            // innermost sandbox.
            if (path.startsWith(folder) && (best == null || folder.length() > best.length())) {
                best = folder;
            }
        }
        return best == null ? null : sandboxes.get(best);
    }

    public boolean implies(ProtectionDomain domain, Permission permission) {
        PermissionCollection sandbox = sandbox(domain.getCodeSource());
        if (sandbox != null) {
            // Inside a sandbox the parent policy is never consulted, so the sandbox cannot widen
            // or narrow the parent's grants.
            return sandbox.implies(permission);
        }
        // With no parent policy, code outside every sandbox is granted nothing.
        return parent != null && parent.implies(domain, permission);
    }

    public PermissionCollection getPermissions(CodeSource source) {
        PermissionCollection sandbox = sandbox(source);
        if (sandbox != null) {
            return sandbox;
        }
        return parent != null ? parent.getPermissions(source) : new Permissions();
    }

    public PermissionCollection getPermissions(ProtectionDomain domain) {
        PermissionCollection sandbox = sandbox(domain.getCodeSource());
        if (sandbox != null) {
            return sandbox;
        }
        return parent != null ? parent.getPermissions(domain) : new Permissions();
    }

    public void refresh() {
        if (parent != null) {
            parent.refresh();
        }
    }
}

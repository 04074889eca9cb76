package coldfusion.vfs;

import java.security.Permission;

/**
 * Permission on a virtual (in-memory or remote) file: a path and the actions
 * (read, write, delete...) allowed on it.
 */
public class VFilePermission extends Permission {

    private final String actions;

    public VFilePermission(String path, String actions) {
        super(path);
        this.actions = actions;
    }

    public boolean implies(Permission permission) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean equals(Object o) {
        throw new UnsupportedOperationException("not written yet");
    }

    public int hashCode() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getActions() {
        return actions;
    }
}

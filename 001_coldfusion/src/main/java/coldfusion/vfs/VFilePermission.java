package coldfusion.vfs;

import java.security.Permission;

/**
 * Permission on a virtual (in-memory or remote) file: a path and the actions
 * (read, write, delete...) allowed on it.
 *
 * As with java.io.FilePermission, a path ending in "/*" covers the files of that folder, one
 * ending in "/-" everything below it, and "&lt;&lt;ALL FILES&gt;&gt;" every file; the actions are a
 * comma-separated list, and a permission implies another when it covers its path and holds each
 * of its actions.
 */
public class VFilePermission extends Permission {

    private final String actions;

    public VFilePermission(String path, String actions) {
        super(path);
        this.actions = actions;
    }

    /**
     * Only another VFilePermission can be implied; a FilePermission or any other kind gives false.
     */
    public boolean implies(Permission permission) {
        if (!(permission instanceof VFilePermission)) {
            return false;
        }
        VFilePermission other = (VFilePermission) permission;
        return coversPath(getName(), other.getName()) && holdsActions(other.actions);
    }

    private static boolean coversPath(String mine, String theirs) {
        if (mine.equals("<<ALL FILES>>") || mine.equals(theirs)) {
            return true;
        }
        if (mine.endsWith("/-")) {
            // The trailing "/" is kept: "/a/-" gives "/a/", which covers "/a/b/c" but not "/a"
            // itself or "/ab".
            String dir = mine.substring(0, mine.length() - 1);
            return theirs.startsWith(dir) && theirs.length() > dir.length();
        }
        if (mine.endsWith("/*")) {
            String dir = mine.substring(0, mine.length() - 1);
            return theirs.startsWith(dir) && theirs.length() > dir.length() && theirs.indexOf('/', dir.length()) == -1;
        }
        return false;
    }

    private boolean holdsActions(String wanted) {
        String[] mine = actions.toLowerCase().split(",");
        String[] need = wanted.toLowerCase().split(",");
        for (int i = 0; i < need.length; i++) {
            // An empty wanted action, as in "read,,write" or an empty list, needs nothing.
            boolean held = need[i].trim().length() == 0;
            for (int j = 0; j < mine.length && !held; j++) {
                held = mine[j].trim().equals(need[i].trim());
            }
            if (!held) {
                return false;
            }
        }
        return true;
    }

    public boolean equals(Object o) {
        if (!(o instanceof VFilePermission)) {
            return false;
        }
        VFilePermission other = (VFilePermission) o;
        // Actions compare as one string, so "read,write" and "write,read" are unequal, though each
        // implies the other.
        return getName().equals(other.getName()) && actions.equalsIgnoreCase(other.actions);
    }

    public int hashCode() {
        // The actions are lower-cased so the hash agrees with equals, which ignores case.
        return getName().hashCode() ^ actions.toLowerCase().hashCode();
    }

    public String getActions() {
        return actions;
    }
}

package coldfusion.monitor.aliasing;

import coldfusion.server.ConfigMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Keeps the aliases under which the monitor reports template paths. An alias is a map of
 * TEMPLATEPATH, ALIASNAME and PARAMETERS; a template path has at most one alias.
 */
public class AliasManager {

    /**
     * The aliases in insertion order, each a ConfigMap built by editAlias; every access holds this
     * object's lock.
     */
    private final List aliases = new ArrayList();

    public synchronized void deleteAlias(String templatePath) {
        for (Iterator it = aliases.iterator(); it.hasNext(); ) {
            // Case is ignored, and every alias of the path is removed, not just the first.
            if (templatePath.equalsIgnoreCase(String.valueOf(((Map) it.next()).get("TEMPLATEPATH")))) {
                it.remove();
            }
        }
    }

    /** Replaces the alias of the alias's template path, or adds it. */
    public synchronized void editAlias(Map alias) {
        // Only the three keys are copied into the stored entry, so any other keys of the given map
        // are left out.
        ConfigMap entry = new ConfigMap();
        entry.put("TEMPLATEPATH", alias.get("TEMPLATEPATH"));
        entry.put("ALIASNAME", alias.get("ALIASNAME"));
        entry.put("PARAMETERS", alias.get("PARAMETERS"));
        // Removing first keeps a single alias per path (case ignored); the replacement goes to the
        // end of the list.
        deleteAlias(String.valueOf(alias.get("TEMPLATEPATH")));
        aliases.add(entry);
    }

    /**
     * A copy of the aliases, each a map of TEMPLATEPATH, ALIASNAME and PARAMETERS; a Vector, which
     * the settings file keeps with its elements.
     */
    public synchronized List getAliasList() {
        // The new list lets callers iterate without the lock, but its elements are the stored maps
        // themselves.
        Vector list = new Vector();
        list.addAll(aliases);
        return list;
    }

    /** The alias name of a template path, or null. */
    public synchronized String getAliasName(String templatePath) {
        for (Iterator it = aliases.iterator(); it.hasNext(); ) {
            Map alias = (Map) it.next();
            if (templatePath != null && templatePath.equalsIgnoreCase(String.valueOf(alias.get("TEMPLATEPATH")))) {
                return String.valueOf(alias.get("ALIASNAME"));
            }
        }
        return null;
    }

    /**
     * The aliases as stored in the settings replace the ones held. An empty list is what the
     * service puts for a missing alias entry (and re-reads while it stores), so it keeps the
     * aliases held; every change of the aliases is made here first and only then stored.
     */
    public synchronized void setAliasMap(List list) {
        if (list.isEmpty()) {
            return;
        }
        // The clear and the refill run under one lock, which is reentrant for updateAlias and
        // editAlias, so no reader sees the empty list in between.
        aliases.clear();
        updateAlias(list);
    }

    /** Each complete alias of the list is edited in; incomplete ones are left out. */
    public synchronized void updateAlias(List aliasList) {
        for (Iterator it = aliasList.iterator(); it.hasNext(); ) {
            Object o = it.next();
            if (o instanceof Map) {
                Map alias = (Map) o;
                // containsKey is the test, so a key that is present with a null value still counts
                // as complete.
                if (alias.containsKey("TEMPLATEPATH") && alias.containsKey("ALIASNAME") && alias.containsKey("PARAMETERS")) {
                    editAlias(alias);
                }
            }
        }
    }
}

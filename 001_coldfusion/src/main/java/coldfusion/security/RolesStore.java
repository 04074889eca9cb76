package coldfusion.security;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The roles and the pages each role may open, loaded from the roles files. Each entry of a roles
 * file names a page, or a folder when it ends in '/', and the comma-separated roles that may open
 * it; a later file adds its roles to those of an earlier one.
 */
public class RolesStore {

    /** Page or folder path to the roles allowed there. */
    private final Map<String, ArrayList> rolesByPage = new LinkedHashMap<String, ArrayList>();

    public RolesStore() {
    }

    public synchronized void reset() {
        rolesByPage.clear();
    }

    /**
     * Loads merge, and only reset clears. Blank names from ",," or a trailing comma are dropped,
     * and a role is kept once per page. For example, "admin, editor" and then "editor,viewer" for
     * the same page give [admin, editor].
     */
    public synchronized void load(Properties roles) {
        Iterator pages = roles.stringPropertyNames().iterator();
        while (pages.hasNext()) {
            String page = (String) pages.next();
            // Insertion-ordered, so getAllRoles lists roles by the page that first named them.
            ArrayList allowed = rolesByPage.get(page);
            if (allowed == null) {
                allowed = new ArrayList();
                rolesByPage.put(page, allowed);
            }
            String[] names = roles.getProperty(page).split(",");
            for (int i = 0; i < names.length; i++) {
                String role = names[i].trim();
                if (role.length() > 0 && !allowed.contains(role)) {
                    allowed.add(role);
                }
            }
        }
    }

    /** Every role named, each once, in the order first named. */
    public synchronized List getAllRoles() {
        List all = new ArrayList();
        Iterator lists = rolesByPage.values().iterator();
        while (lists.hasNext()) {
            Iterator roles = ((List) lists.next()).iterator();
            while (roles.hasNext()) {
                Object role = roles.next();
                if (!all.contains(role)) {
                    all.add(role);
                }
            }
        }
        return all;
    }

    /** The roles given for exactly this page; null when it has none. */
    public synchronized ArrayList getRolesAllowedForPage(String page) {
        ArrayList allowed = rolesByPage.get(page);
        // A copy, so callers cannot change the store through it.
        return allowed == null ? null : new ArrayList(allowed);
    }

    /** The roles given for the folders holding the page; null when it has none. */
    public synchronized ArrayList getRolesAllowedForPagePath(String page) {
        ArrayList allowed = null;
        Iterator entries = rolesByPage.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String path = (String) entry.getKey();
            // Only entries ending in '/' count. The match is a case-sensitive prefix, so "/admin/"
            // holds "/admin/x.cfm" but not "/administrator/". The roles of nested folders are
            // added together and may repeat.
            if (path.endsWith("/") && page.startsWith(path)) {
                if (allowed == null) {
                    allowed = new ArrayList();
                }
                allowed.addAll((List) entry.getValue());
            }
        }
        return allowed;
    }
}

package coldfusion.security;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.SecurityScopeTracker;
import coldfusion.runtime.SecurityTable;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;

import java.util.List;

/**
 * The logged-in user of the request and the user's roles.
 */
public class UserUtils {

    /** The request's login: the one cflogin set in this request, else the one its session or cookie carries. */
    private static SecurityTable current() {
        FusionContext context = FusionContext.getCurrent();
        if (context == null) {
            return null;
        }
        SecurityTable table = context.getSecureTable();
        // Without a page context, only the request's own login is consulted.
        if (table == null && context.pageContext != null) {
            table = SecurityScopeTracker.getInstance().getSecurity(context.pageContext);
        }
        return table;
    }

    /** The admin login: the security service's state for this thread, else the request's login. */
    private static SecurityTable internal() {
        SecurityService security = ServiceFactory.getSecurityService();
        // The thread's security state wins, so admin checks see the admin login even inside a
        // request that has its own login.
        SecurityTable table = security == null ? null : security.getSecurityState();
        return table != null ? table : current();
    }

    /**
     * With all set, the result is true only when every listed role is held; otherwise it is true
     * when any one is held. No login, or an empty list, gives false in both modes.
     */
    private static boolean inRoles(SecurityTable table, List roles, boolean all) {
        if (table == null || roles.isEmpty()) {
            return false;
        }
        for (int i = 0; i < roles.size(); i++) {
            // Role names are compared trimmed and ignoring case.
            String role = String.valueOf(roles.get(i)).trim();
            boolean has = false;
            for (String r : table.getRoles()) {
                has |= r.equalsIgnoreCase(role);
            }
            if (has != all) {
                return has;
            }
        }
        return all;
    }

    /**
     * Blank entries are dropped, so "admin,,user " gives [admin, user].
     */
    private static List split(String list) {
        List roles = new java.util.ArrayList();
        String[] names = list.split(",");
        for (int i = 0; i < names.length; i++) {
            if (names[i].trim().length() > 0) {
                roles.add(names[i].trim());
            }
        }
        return roles;
    }

    public static String getAuthUser() {
        SecurityTable table = current();
        return table == null || table.getUserName() == null ? "" : table.getUserName();
    }

    public static String getUserRoles() {
        SecurityTable table = current();
        // The roles are joined with commas, giving "" when there is no login.
        return table == null ? "" : String.join(",", table.getRoles());
    }

    /** True when the user has every role of the comma-separated list. */
    public static boolean isUserInRole(Object role) {
        return inRoles(current(), split(String.valueOf(role)), true);
    }

    public static boolean isUserInAnyRole(String roleList) {
        return inRoles(current(), split(roleList), false);
    }

    /** The user of the server's own (admin) login; "" when none. */
    public static String getAuthUserInternal() {
        SecurityTable table = internal();
        return table == null || table.getUserName() == null ? "" : table.getUserName();
    }

    public static boolean isUserInRoleInternal(String role) {
        return inRoles(internal(), split(role), true);
    }

    /** True when the admin user has any role of the list. */
    public static boolean isUserInRoleListInternal(List roles) {
        return inRoles(internal(), roles, false);
    }
}

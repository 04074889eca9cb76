package coldfusion.security;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A user of the admin and RDS security, as stored in the password file's user map.
 */
public class AuthorizedUser {

    public String username;
    public String password;
    public String salt;
    public String description;
    public Vector enabledds;
    public Vector filepermissions;
    public Vector roles;
    public Vector exposedServices;

    /**
     * Reads the user from its stored map; the lists are copies, so a caller may change them.
     * detailSandboxes also copies each file permission entry of the sandboxes.
     */
    public AuthorizedUser(Map user, boolean detailSandboxes) {
        username = (String) user.get("username");
        password = (String) user.get("password");
        salt = (String) user.get("salt");
        description = (String) user.get("description");
        // A missing list becomes an empty Vector, so roles and exposedServices are never null.
        roles = copy(user.get("roles"));
        exposedServices = copy(user.get("exposedServices"));
        // Without a sandboxes map, enabledds and filepermissions stay null, unlike the other
        // lists.
        Map sandboxes = (Map) user.get("sandboxes");
        if (sandboxes != null) {
            enabledds = copy(sandboxes.get("enabledds"));
            filepermissions = copy(sandboxes.get("filepermissions"));
            if (detailSandboxes && filepermissions != null) {
                for (int i = 0; i < filepermissions.size(); i++) {
                    Object entry = filepermissions.get(i);
                    if (entry instanceof Map) {
                        // Map entries are replaced by shallow copies; entries of any other type
                        // are kept as they are.
                        filepermissions.set(i, new HashMap((Map) entry));
                    }
                }
            }
        }
    }

    private static Vector copy(Object list) {
        return list == null ? new Vector() : new Vector((Collection) list);
    }

    /** The stored form of a user's sandboxes: the enabled datasources and the file permissions. */
    public static Object constructSandbox(Vector enabledDataSources, Vector filePermissions) {
        HashMap sandbox = new HashMap();
        // A null list is stored as an empty one; a given list is stored as it is, not copied.
        sandbox.put("enabledds", enabledDataSources == null ? new Vector() : enabledDataSources);
        sandbox.put("filepermissions", filePermissions == null ? new Vector() : filePermissions);
        return sandbox;
    }
}

package coldfusion.security;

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

    /** Reads the user from its stored map; detailSandboxes also reads each sandbox's details. */
    public AuthorizedUser(Map user, boolean detailSandboxes) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The stored form of a user's sandboxes: the enabled datasources and the file permissions. */
    public static Object constructSandbox(Vector enabledDataSources, Vector filePermissions) {
        throw new UnsupportedOperationException("not written yet");
    }
}

package coldfusion.security;

import java.util.List;

/**
 * The logged-in user of the request and the user's roles.
 */
public class UserUtils {

    public static String getAuthUser() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getUserRoles() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isUserInRole(Object role) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isUserInAnyRole(String roleList) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The user of the server's own (admin) login. */
    public static String getAuthUserInternal() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isUserInRoleInternal(String role) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isUserInRoleListInternal(List roles) {
        throw new UnsupportedOperationException("not written yet");
    }
}

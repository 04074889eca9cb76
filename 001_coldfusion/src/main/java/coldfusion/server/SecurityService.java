package coldfusion.server;

import coldfusion.runtime.SecurityTable;

import java.security.Permission;
import java.util.Map;

/**
 * Admin and sandbox security, login state and cross-site-script protection.
 */
public interface SecurityService {

    void authenticateAdmin();

    boolean isAdminUser();

    Map getCompiledCrossSiteScriptPatterns();

    void checkPermission(Permission perm);

    String crossSiteProtectString(String value);

    boolean isJvmSecurityEnabled();

    boolean isSandboxSecurityEnabled();

    void setAuthenticated(boolean b, SecurityTable secTab);

    void removeAuthenticated();

    SecurityTable getSecurityState();

    String createAuthToken(String username, String appName, String password, boolean isNTLM, boolean allowConcurrent);

    String[] parseAuthInfo(String authInfo, String[] usernamepassword);

    void processLogoutAuth(String authInfo, String session);
}

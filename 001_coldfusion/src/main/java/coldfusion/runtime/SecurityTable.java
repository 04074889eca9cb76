package coldfusion.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * The login state of one authenticated user: name, password, roles, the application it belongs to
 * and how long (milliseconds) it may stay idle.
 */
public class SecurityTable {

    private String userName;
    private String password;
    private List<String> roles;
    private String appToken;
    /**
     * 0 (the default) or less means the table never expires in touch().
     */
    private long maxInactiveInterval;
    /**
     * The idle clock runs from construction until the first touch().
     */
    private long lastAccessed = System.currentTimeMillis();

    /** The user of a cfloginuser: roles is the comma-separated list of the user's roles. */
    public SecurityTable(String userName, String password, String roles) {
        this.userName = userName;
        this.password = password;
        this.roles = new ArrayList<String>();
        // Names are trimmed and blanks dropped: "admin, ,user" gives [admin, user]; null gives no
        // roles.
        String[] names = roles == null ? new String[0] : roles.split(",");
        for (int i = 0; i < names.length; i++) {
            if (names[i].trim().length() > 0) {
                this.roles.add(names[i].trim());
            }
        }
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public List<String> getRoles() {
        // The live list, not a copy.
        return roles;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public void setMaxInactiveInterval(long maxInactiveInterval) {
        this.maxInactiveInterval = maxInactiveInterval;
    }

    /** False once the table has been idle longer than its interval (none set: never); else marks it used now. */
    boolean touch() {
        long now = System.currentTimeMillis();
        if (maxInactiveInterval > 0 && now - lastAccessed > maxInactiveInterval) {
            return false;
        }
        lastAccessed = now;
        return true;
    }
}

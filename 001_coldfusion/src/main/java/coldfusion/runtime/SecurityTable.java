package coldfusion.runtime;

/**
 * The login state of one authenticated user: name, password, the application it belongs to and
 * how long it may stay idle.
 */
public class SecurityTable {

    private String userName;
    private String password;
    private String appToken;
    private long maxInactiveInterval;

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public void setMaxInactiveInterval(long maxInactiveInterval) {
        this.maxInactiveInterval = maxInactiveInterval;
    }
}

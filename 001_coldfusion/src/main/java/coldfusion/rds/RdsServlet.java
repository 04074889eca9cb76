package coldfusion.rds;

/**
 * The remote development (RDS) endpoint.
 */
public class RdsServlet {

    /**
     * The flag belongs to the calling thread and stays until that thread sets it again.
     */
    private static final ThreadLocal<Boolean> authenticated = new ThreadLocal<Boolean>();

    /** True when the current request was authenticated by RDS. */
    public static boolean getAuthenticated() {
        // A thread that never set the flag counts as not authenticated.
        return Boolean.TRUE.equals(authenticated.get());
    }

    /** Marks the current request as authenticated by RDS, or not. */
    public static void setAuthenticated(boolean b) {
        authenticated.set(Boolean.valueOf(b));
    }
}

package coldfusion.rds;

/**
 * The remote development (RDS) endpoint.
 */
public class RdsServlet {

    /** True when the current request was authenticated by RDS. */
    public static boolean getAuthenticated() {
        throw new UnsupportedOperationException("not written yet");
    }
}

package coldfusion.runtime;

/**
 * Watches the running request's time limit.
 */
public class RequestMonitor {

    /** The request's time limit in seconds. */
    public static long getRequestTimeout() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isRequestTimedOut() {
        throw new UnsupportedOperationException("not written yet");
    }
}

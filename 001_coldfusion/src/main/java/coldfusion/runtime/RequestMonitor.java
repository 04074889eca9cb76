package coldfusion.runtime;

/**
 * Watches the running request's time limit.
 */
public class RequestMonitor {

    /** The running request's start (milliseconds) and time limit (seconds, 0 for none). */
    private static final ThreadLocal<long[]> request = new ThreadLocal<long[]>();

    /** Starts the clock of the current thread's request, with no time limit. */
    public static void startRequest() {
        // Replaces whatever clock an earlier request left on this thread.
        request.set(new long[] { System.currentTimeMillis(), 0 });
    }

    /**
     * Sets the time limit in seconds of the current thread's request, counted from its start (the
     * clock starts now when none runs).
     */
    public static void setRequestTimeout(long seconds) {
        long[] r = request.get();
        // The start is kept, so the limit counts from the request's start. For example, a start at
        // 1000 ms with 30 seconds times out after 31000 ms.
        request.set(new long[] { r == null ? System.currentTimeMillis() : r[0], seconds });
    }

    /** The request's time limit in seconds. */
    public static long getRequestTimeout() {
        long[] r = request.get();
        return r == null ? 0 : r[1];
    }

    /** True once a request with a time limit has run longer than it. */
    public static boolean isRequestTimedOut() {
        long[] r = request.get();
        // The comparison is strict. A limit of 0 never times out.
        return r != null && r[1] > 0 && System.currentTimeMillis() - r[0] > r[1] * 1000;
    }
}

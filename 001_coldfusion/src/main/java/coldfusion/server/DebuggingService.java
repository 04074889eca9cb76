package coldfusion.server;

/**
 * The debugging-output service.
 */
public interface DebuggingService {

    /** Records what a request did for the debugging output. */
    interface Debugger {

        /**
         * location carries the call site as a Throwable; startTime and endTime are in ms.
         */
        void http(String url, Object response, Throwable location, long startTime, long endTime);

        void unexpected(Throwable t);
    }

    boolean isEnabled();

    boolean getShowdebug();

    boolean isValidIP(String address);

    Debugger getDebugger();
}

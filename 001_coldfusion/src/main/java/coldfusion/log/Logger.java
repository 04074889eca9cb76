package coldfusion.log;

/**
 * A named server log; wraps a logger of the relocated log4j and can be switched off.
 */
public class Logger {

    public static Logger getLogger(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isLogger(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public coldfusion.org.apache.log4j.Logger getWrappedLogger() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setLoggingEnabled(boolean enabled) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isLoggingEnabled() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isDebugEnabled() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setPriority(String priority) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void fatal(Object message) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void error(Object message) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void error(Object message, Throwable t) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void warn(Object message) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void warn(Object message, Throwable t) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void info(Object message) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void debug(Object message) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Logs a message of the given severity ("information", "warning", ...) for an application. */
    public void applog(String severity, String application, String message) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void applog(String severity, String application, String message, Throwable t) {
        throw new UnsupportedOperationException("not written yet");
    }
}

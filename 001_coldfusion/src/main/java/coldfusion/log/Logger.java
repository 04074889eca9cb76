package coldfusion.log;

import coldfusion.org.apache.log4j.Level;
import coldfusion.org.apache.log4j.spi.LoggingEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named server log; wraps a logger of the relocated log4j and can be switched off.
 */
public class Logger {

    /**
     * Each event carries this class name, so log4j's caller location skips this wrapper's frames
     * and names the code that called it.
     */
    private static final String FQCN = Logger.class.getName();

    /** Every Logger made so far, by name: one Logger a name. */
    private static final Map<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

    private final coldfusion.org.apache.log4j.Logger wrapped;
    /**
     * Volatile, so a switch made on one thread is seen at once by threads that are logging.
     */
    private volatile boolean loggingEnabled = true;

    private Logger(coldfusion.org.apache.log4j.Logger wrapped) {
        this.wrapped = wrapped;
    }

    public static Logger getLogger(String name) {
        return loggers.computeIfAbsent(name, n -> new Logger(coldfusion.org.apache.log4j.Logger.getLogger(n)));
    }

    public static boolean isLogger(String name) {
        return loggers.containsKey(name);
    }

    public coldfusion.org.apache.log4j.Logger getWrappedLogger() {
        return wrapped;
    }

    public void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public boolean isDebugEnabled() {
        // False while the log is switched off, even when log4j's level allows debug.
        return loggingEnabled && wrapped.isDebugEnabled();
    }

    /** Sets this log's own level; the name is one of LogService's priorities ("debug", "warning", ...). */
    public void setPriority(String priority) {
        wrapped.setLevel(LogService.toLog4JLevel(priority));
    }

    public void fatal(Object message) {
        log(Level.FATAL, null, message, null);
    }

    public void error(Object message) {
        log(Level.ERROR, null, message, null);
    }

    public void error(Object message, Throwable t) {
        log(Level.ERROR, null, message, t);
    }

    public void warn(Object message) {
        log(Level.WARN, null, message, null);
    }

    public void warn(Object message, Throwable t) {
        log(Level.WARN, null, message, t);
    }

    public void info(Object message) {
        log(Level.INFO, null, message, null);
    }

    public void debug(Object message) {
        log(Level.DEBUG, null, message, null);
    }

    /** Logs a message of the given severity ("information", "warning", ...) for an application. */
    public void applog(String severity, String application, String message) {
        log(LogService.toLog4JLevel(severity), application, message, null);
    }

    public void applog(String severity, String application, String message, Throwable t) {
        log(LogService.toLog4JLevel(severity), application, message, t);
    }

    /**
     * Nothing is logged while this log is switched off or below its level. The application name
     * travels with the event for the layout's %a.
     */
    private void log(Level level, String application, Object message, Throwable t) {
        // The checks come first, so a log that is off or below its level builds no event at all.
        if (!loggingEnabled || !wrapped.isEnabledFor(level)) {
            return;
        }
        LoggingEvent event = new LoggingEvent(FQCN, wrapped, level, message, t);
        // Set only when given, so the server's own messages print an empty %a.
        if (application != null) {
            event.setProperty(CFPatternLayout.APPLICATION, application);
        }
        // The built event goes straight to the appenders, carrying its property. Additivity still
        // passes it on to the parent loggers' appenders.
        wrapped.callAppenders(event);
    }
}

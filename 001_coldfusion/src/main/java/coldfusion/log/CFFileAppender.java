package coldfusion.log;

import coldfusion.org.apache.log4j.RollingFileAppender;
import coldfusion.org.apache.log4j.spi.LoggingEvent;

import java.io.File;
import java.io.IOException;

/**
 * The rolling file appender of one server log. The file is opened at the first event, once the
 * layout is set, and the layout's header is written only into an empty file.
 */
public class CFFileAppender extends RollingFileAppender {

    private coldfusion.org.apache.log4j.Logger primaryLogger;
    private boolean throwablesOnly = false;

    public CFFileAppender(String fileName, boolean append) {
        setFile(fileName);
        setAppend(append);
    }

    /**
     * The logger whose file this is: events of its child loggers, which reach it through log4j's
     * additivity, are left out. An appender of the root logger takes every logger's events.
     */
    public void setPrimaryLogger(coldfusion.org.apache.log4j.Logger logger) {
        primaryLogger = logger;
    }

    public void logThrowablesOnly(boolean throwablesOnly) {
        this.throwablesOnly = throwablesOnly;
    }

    public void append(LoggingEvent event) {
        // A throwables-only file skips every event that carries no throwable.
        if (throwablesOnly && event.getThrowableInformation() == null) {
            return;
        }
        // A root logger has no parent, so its appender passes every event. Any other appender
        // drops events whose logger name differs, which includes its child loggers.
        if (primaryLogger != null && primaryLogger.getParent() != null
                && !primaryLogger.getName().equals(event.getLoggerName())) {
            return;
        }
        // the server's own file: written also when a template in a sandbox logs
        java.security.AccessController.doPrivileged((java.security.PrivilegedAction<Object>) () -> {
            // qw is null until the first event and again after delete(). activateOptions opens the
            // file only then, once the layout is set.
            if (qw == null) {
                activateOptions();
            }
            super.append(event);
            return null;
        });
    }

    protected void writeHeader() {
        // A missing file also has length 0, so a new file gets the header and an appended one does
        // not get it again.
        if (new File(getFile()).length() == 0) {
            super.writeHeader();
        }
    }

    /** Closes and deletes the file; the next event starts a new one. */
    public synchronized void delete() throws IOException {
        closeFile();
        // With the writer cleared, the next append reopens the file through activateOptions.
        qw = null;
        File f = new File(getFile());
        if (f.exists() && !f.delete()) {
            throw new IOException("unable to delete log file: " + f);
        }
    }
}

package coldfusion.log.console;

import coldfusion.org.apache.log4j.AppenderSkeleton;
import coldfusion.org.apache.log4j.spi.LoggingEvent;

/**
 * Writes log events to the server console while it is visible.
 */
public class ConsoleAppender extends AppenderSkeleton {

    public ConsoleAppender() {
    }

    public void setVisible(boolean visible) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected void append(LoggingEvent event) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void close() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean requiresLayout() {
        throw new UnsupportedOperationException("not written yet");
    }
}

package coldfusion.log.console;

import coldfusion.org.apache.log4j.AppenderSkeleton;
import coldfusion.org.apache.log4j.spi.LoggingEvent;

/**
 * Writes log events to the server console (standard output) while it is visible.
 */
public class ConsoleAppender extends AppenderSkeleton {

    private volatile boolean visible = false;

    public ConsoleAppender() {
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    protected void append(LoggingEvent event) {
        // While hidden, events are dropped, not kept for later.
        if (!visible) {
            return;
        }
        StringBuilder text = new StringBuilder(layout.format(event));
        // The trace is written here only when the layout leaves it out. getThrowableStrRep is null
        // when the event has no throwable.
        String[] trace = layout.ignoresThrowable() ? event.getThrowableStrRep() : null;
        if (trace != null) {
            for (String line : trace) {
                text.append(line).append(coldfusion.org.apache.log4j.Layout.LINE_SEP);
            }
        }
        System.out.print(text);
        System.out.flush();
    }

    public void close() {
        closed = true;
    }

    public boolean requiresLayout() {
        return true;
    }
}

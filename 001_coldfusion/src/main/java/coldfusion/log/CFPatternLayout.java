package coldfusion.log;

import coldfusion.org.apache.log4j.PatternLayout;
import coldfusion.org.apache.log4j.helpers.FormattingInfo;
import coldfusion.org.apache.log4j.helpers.PatternConverter;
import coldfusion.org.apache.log4j.helpers.PatternParser;
import coldfusion.org.apache.log4j.spi.LoggingEvent;

/**
 * The layout of the server logs: log4j's pattern layout with %a, the application name, quoted
 * (empty when the event has none), and the CSV header of LogService's pattern.
 */
public class CFPatternLayout extends PatternLayout {

    /** The event property that carries the application name. */
    static final String APPLICATION = "application";

    /**
     * The columns follow LogService's pattern. setHeader replaces this, and CFFileAppender writes
     * it only into an empty file.
     */
    private String header = "\"severity\",\"thread\",\"date\",\"time\",\"application\",\"message\"" + LINE_SEP;

    private boolean throwables = false;

    public CFPatternLayout(String pattern) {
        super(pattern);
    }

    protected PatternParser createPatternParser(String pattern) {
        return new PatternParser(pattern) {
            // This is called once per conversion character. Only 'a' is handled here, so %a takes
            // its width and alignment from formattingInfo like log4j's own converters. Every other
            // character goes to log4j.
            protected void finalizeConverter(char c) {
                if (c == 'a') {
                    addConverter(new ApplicationConverter(formattingInfo));
                } else {
                    super.finalizeConverter(c);
                }
            }
        };
    }

    /** With throwables on, the appender writes each event's stack trace after its line. */
    public void enableThrowables(boolean enable) {
        throwables = enable;
    }

    /**
     * In log4j, true means the layout leaves the throwable out and the appender writes the stack
     * trace itself. That is why the flag is returned as it stands.
     */
    public boolean ignoresThrowable() {
        return throwables;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getHeader() {
        return header;
    }

    private static class ApplicationConverter extends PatternConverter {
        ApplicationConverter(FormattingInfo formattingInfo) {
            super(formattingInfo);
        }

        protected String convert(LoggingEvent event) {
            String application = event.getProperty(APPLICATION);
            // An event without an application gives an empty field, not an empty quoted string.
            return application == null ? "" : "\"" + application + "\"";
        }
    }
}

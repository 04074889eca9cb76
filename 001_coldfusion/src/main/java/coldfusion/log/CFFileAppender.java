package coldfusion.log;

import coldfusion.org.apache.log4j.RollingFileAppender;

import java.io.IOException;

/**
 * The rolling file appender of one server log.
 */
public class CFFileAppender extends RollingFileAppender {

    public CFFileAppender(String fileName, boolean append) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setPrimaryLogger(coldfusion.org.apache.log4j.Logger logger) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void logThrowablesOnly(boolean throwablesOnly) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void delete() throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }
}

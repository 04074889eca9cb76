package coldfusion.log;

import coldfusion.org.apache.log4j.PatternLayout;

/**
 * The layout of the server logs.
 */
public class CFPatternLayout extends PatternLayout {

    public CFPatternLayout(String pattern) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void enableThrowables(boolean enable) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setHeader(String header) {
        throw new UnsupportedOperationException("not written yet");
    }
}

package coldfusion.util;

import java.util.List;

/**
 * Turns a Java stack into the CFML call stack.
 */
public class StackTraceUtils {

    public static List java2cfStack(StackTraceElement[] stack) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List java2cfStringStack(StackTraceElement[] stack) {
        throw new UnsupportedOperationException("not written yet");
    }
}

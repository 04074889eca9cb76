package coldfusion.tagext.lang;

import coldfusion.tagext.FunctionGeneratorTag;
import coldfusion.tagext.GenericTag;

/**
 * The cfthread tag and the thread functions. The compiler wraps the tag's body into a function,
 * which the thread runs.
 */
public class ThreadTag extends GenericTag implements FunctionGeneratorTag {

    /** Waits for the threads named (a list; null for all threads of the page), at most timeout ms (0: no limit). */
    public static void threadJoin(String names, long timeout) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void threadTerminate(String name) {
        throw new UnsupportedOperationException("not written yet");
    }
}

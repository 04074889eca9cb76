package coldfusion.tagext.lang;

import coldfusion.tagext.GenericTag;

/**
 * The cfthread tag and the thread functions.
 */
public class ThreadTag extends GenericTag {

    /** Waits for the threads named (a list; null for all threads of the page), at most timeout ms (0: no limit). */
    public static void threadJoin(String names, long timeout) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void threadTerminate(String name) {
        throw new UnsupportedOperationException("not written yet");
    }
}

package coldfusion.monitor.util;

import java.util.Iterator;

/**
 * Holds the statistics of every template, function and thread seen.
 */
public class PageStatDictionary {

    private static final PageStatDictionary instance = new PageStatDictionary();

    public static PageStatDictionary getInstance() {
        return instance;
    }

    public Iterator getAllPageStats() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Iterator findPageStats(String templatePath) {
        throw new UnsupportedOperationException("not written yet");
    }

    public PageStat findPageStat(String templatePath, String functionName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Iterator getAllThreadStats() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Iterator findThreadStats(String templatePath) {
        throw new UnsupportedOperationException("not written yet");
    }

    public ThreadStat findThreadStat(String templatePath, int lineNo) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void clear() {
        throw new UnsupportedOperationException("not written yet");
    }
}

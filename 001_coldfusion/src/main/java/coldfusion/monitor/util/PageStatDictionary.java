package coldfusion.monitor.util;

import java.util.Iterator;

public class PageStatDictionary {

    public PageStatDictionary() {
    }

    public static PageStatDictionary getInstance() {
        throw new UnsupportedOperationException("not written yet");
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

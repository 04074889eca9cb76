package coldfusion.monitor.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the statistics of every template, function and thread seen. Template paths and function
 * names are matched without regard to case; the page itself has the function name "".
 */
public class PageStatDictionary {

    private static final PageStatDictionary instance = new PageStatDictionary();

    private final Map pageStats = new ConcurrentHashMap();
    private final Map threadStats = new ConcurrentHashMap();

    public static PageStatDictionary getInstance() {
        return instance;
    }

    private static String key(String templatePath, Object second) {
        return (templatePath + "\u0000" + second).toUpperCase();
    }

    /** The stat of the template and function, made when first asked for. */
    public PageStat getPageStat(String templatePath, String functionName) {
        String fn = functionName == null ? "" : functionName;
        String key = key(templatePath, fn);
        PageStat stat = (PageStat) pageStats.get(key);
        if (stat == null) {
            synchronized (pageStats) {
                stat = (PageStat) pageStats.get(key);
                if (stat == null) {
                    stat = new PageStat(templatePath, fn);
                    pageStats.put(key, stat);
                }
            }
        }
        return stat;
    }

    /** The stat of the thread tag at the line, made when first asked for. */
    public ThreadStat getThreadStat(String templatePath, int lineNo) {
        String key = key(templatePath, Integer.valueOf(lineNo));
        ThreadStat stat = (ThreadStat) threadStats.get(key);
        if (stat == null) {
            synchronized (threadStats) {
                stat = (ThreadStat) threadStats.get(key);
                if (stat == null) {
                    stat = new ThreadStat(templatePath, lineNo);
                    threadStats.put(key, stat);
                }
            }
        }
        return stat;
    }

    public Iterator getAllPageStats() {
        return new ArrayList(pageStats.values()).iterator();
    }

    /** The stats of every function of the template; null when the template was not seen. */
    public Iterator findPageStats(String templatePath) {
        List found = new ArrayList();
        for (Iterator it = pageStats.values().iterator(); it.hasNext(); ) {
            PageStat stat = (PageStat) it.next();
            if (stat.getTemplatePath().equalsIgnoreCase(templatePath)) {
                found.add(stat);
            }
        }
        return found.isEmpty() ? null : found.iterator();
    }

    public PageStat findPageStat(String templatePath, String functionName) {
        return (PageStat) pageStats.get(key(templatePath, functionName));
    }

    public Iterator getAllThreadStats() {
        return new ArrayList(threadStats.values()).iterator();
    }

    /** The stats of every thread tag of the template; empty when none was seen. */
    public Iterator findThreadStats(String templatePath) {
        List found = new ArrayList();
        for (Iterator it = threadStats.values().iterator(); it.hasNext(); ) {
            ThreadStat stat = (ThreadStat) it.next();
            if (stat.getTemplatePath().equalsIgnoreCase(templatePath)) {
                found.add(stat);
            }
        }
        return found.isEmpty() ? Collections.emptyIterator() : found.iterator();
    }

    public ThreadStat findThreadStat(String templatePath, int lineNo) {
        return (ThreadStat) threadStats.get(key(templatePath, Integer.valueOf(lineNo)));
    }

    public void clear() {
        pageStats.clear();
        threadStats.clear();
    }
}

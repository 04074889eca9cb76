package coldfusion.monitor.error;

import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts and reports requests that failed or timed out. A request ended by
 * RequestTimedOutException counts as timed out, any other error as failed.
 */
public class RequestErrorMonitor {

    /** The history keeps the last this many errors and time-outs each. */
    private static final int MAX_HISTORY = 1000;

    /**
     * Both counters count from the last reset and are not bounded by MAX_HISTORY.
     */
    private long errorCount;
    private long timedOutCount;
    private Map lastError;
    /** Per template (upper-cased path): the map reported by getRequestWithErrors/getTimedOutRequests. */
    private final Map errorsByPage = new LinkedHashMap();
    private final Map timeoutsByPage = new LinkedHashMap();
    private final List errorHistory = new ArrayList();
    private final List timeoutHistory = new ArrayList();

    /** The request ended with error; true when it was a time-out. */
    public synchronized boolean requestFailed(RequestMonitorData data, Throwable error) {
        // Subclasses of RequestTimedOutException count as time-outs too.
        boolean timedOut = error instanceof RequestTimedOutException;
        Struct entry = new Struct();
        entry.put("URI", data.getUri());
        entry.put("TEMPLATEPATH", data.getTemplatePath());
        entry.put("FUNCTIONNAME", "");
        entry.put("TYPE", error.getClass().getName());
        // String.valueOf stores a null message as the text "null".
        entry.put("MESSAGE", String.valueOf(error.getMessage()));
        entry.put("TIME", new Date());
        // Errors and time-outs have separate histories, so neither one pushes the other out.
        List history = timedOut ? timeoutHistory : errorHistory;
        history.add(entry);
        // Dropping the oldest entry keeps each history at MAX_HISTORY entries at most.
        if (history.size() > MAX_HISTORY) {
            history.remove(0);
        }
        Map byPage = timedOut ? timeoutsByPage : errorsByPage;
        // Upper-casing the key makes paths that differ only in case share one row. A null path
        // becomes the key "NULL".
        String key = String.valueOf(data.getTemplatePath()).toUpperCase();
        Struct page = (Struct) byPage.get(key);
        if (page == null) {
            page = new Struct();
            // The row keeps the casing of the path as the first failing request gave it.
            page.put("TEMPLATEPATH", data.getTemplatePath());
            page.put("FUNCTIONNAME", "");
            page.put("COUNT", Long.valueOf(0));
            byPage.put(key, page);
        }
        page.put("COUNT", Long.valueOf(((Long) page.get("COUNT")).longValue() + 1));
        page.put("LASTMESSAGE", entry.get("MESSAGE"));
        page.put("LASTTIME", entry.get("TIME"));
        if (timedOut) {
            timedOutCount++;
        } else {
            errorCount++;
            // Only errors that are not time-outs become the last error.
            lastError = entry;
        }
        return timedOut;
    }

    public synchronized Map getCurrentReportsSize() {
        Struct sizes = new Struct();
        sizes.put("REQUESTWITHERRORS", Integer.valueOf(errorsByPage.size()));
        sizes.put("TIMEDOUTREQUESTS", Integer.valueOf(timeoutsByPage.size()));
        return sizes;
    }

    /** The errors recorded of the template, oldest first. */
    public synchronized List getErrorHistoryData(String templatePath, String functionName) {
        return history(errorHistory, templatePath);
    }

    /** The last request error, or null when there was none since the last reset. */
    public synchronized Map getLastError() {
        return lastError;
    }

    public synchronized long getRequestErrorsCount() {
        return errorCount;
    }

    /** The templates whose requests failed, with COUNT, LASTMESSAGE and LASTTIME. */
    public synchronized List getRequestWithErrors() {
        // The new list follows the order in which each template first failed, because the map is a
        // LinkedHashMap.
        return new ArrayList(errorsByPage.values());
    }

    public synchronized List getTimeOutHistoryData(String templatePath, String functionName) {
        return history(timeoutHistory, templatePath);
    }

    public synchronized List getTimedOutRequests() {
        return new ArrayList(timeoutsByPage.values());
    }

    public synchronized long getTimedOutRequestsCount() {
        return timedOutCount;
    }

    /**
     * This method does not lock. Its callers are synchronized on the monitor.
     */
    private static List history(List history, String templatePath) {
        List found = new ArrayList();
        for (Iterator it = history.iterator(); it.hasNext(); ) {
            Map entry = (Map) it.next();
            // A null path matches every entry.
            if (templatePath == null || templatePath.equalsIgnoreCase(String.valueOf(entry.get("TEMPLATEPATH")))) {
                found.add(entry);
            }
        }
        return found;
    }

    /**
     * Both resets run under one lock, so requestFailed never sees one half cleared.
     */
    public synchronized void reset() {
        resetErrorStats();
        resetTimeOutStats();
    }

    public synchronized void resetErrorStats() {
        errorCount = 0;
        lastError = null;
        errorsByPage.clear();
        errorHistory.clear();
    }

    public synchronized void resetTimeOutStats() {
        timedOutCount = 0;
        timeoutsByPage.clear();
        timeoutHistory.clear();
    }
}

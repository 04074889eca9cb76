package coldfusion.monitor.util;

import java.util.Map;

/**
 * Statistics of one template and function.
 */
public class PageStat {

    public Map toResponseMap(boolean full) {
        throw new UnsupportedOperationException("not written yet");
    }
}

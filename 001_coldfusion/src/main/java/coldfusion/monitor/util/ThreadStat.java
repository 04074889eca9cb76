package coldfusion.monitor.util;

import java.util.Map;

/**
 * Statistics of one CFML thread tag at a template line.
 */
public class ThreadStat {

    public Map toResponseMap(boolean full) {
        throw new UnsupportedOperationException("not written yet");
    }
}

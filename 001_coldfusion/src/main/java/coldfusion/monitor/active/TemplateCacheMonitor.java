package coldfusion.monitor.active;

import java.util.Map;

/**
 * Reports the use of the template cache.
 */
public class TemplateCacheMonitor {

    public static Map getTemplateCacheStats() {
        throw new UnsupportedOperationException("not written yet");
    }
}

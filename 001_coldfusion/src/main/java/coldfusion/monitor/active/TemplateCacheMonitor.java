package coldfusion.monitor.active;

import java.util.Map;

public class TemplateCacheMonitor {

    public TemplateCacheMonitor() {
    }

    public static Map getTemplateCacheStats() {
        throw new UnsupportedOperationException("not written yet");
    }
}

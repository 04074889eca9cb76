package coldfusion.monitor.throttle;

import java.util.List;
import java.util.Map;

/**
 * Reports requests held back by the request throttle.
 */
public class RequestThrottleMonitor {

    public Map getCurrentThrottleStats() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getRequestThrottleStats() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void reset() {
        throw new UnsupportedOperationException("not written yet");
    }
}

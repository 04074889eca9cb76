package coldfusion.monitor.util;

import java.util.Map;

public class ThreadStat {

    public ThreadStat() {
    }

    public Map toResponseMap(boolean arg0) {
        throw new UnsupportedOperationException("not written yet");
    }
}

package coldfusion.monitor.util;

import java.util.Map;

public class PageStat {

    public PageStat() {
    }

    public Map toResponseMap(boolean arg0) {
        throw new UnsupportedOperationException("not written yet");
    }
}

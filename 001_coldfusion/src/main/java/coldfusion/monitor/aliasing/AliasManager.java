package coldfusion.monitor.aliasing;

import java.util.List;
import java.util.Map;

/**
 * Keeps the aliases under which the monitor reports template paths.
 */
public class AliasManager {

    public void deleteAlias(String templatePath) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void editAlias(Map alias) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List getAliasList() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setAliasMap(List aliases) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void updateAlias(List aliasList) {
        throw new UnsupportedOperationException("not written yet");
    }
}

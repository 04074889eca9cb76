package coldfusion.servicelayer;

import java.util.Map;
import java.util.Properties;

/**
 * The server services exposed to users, by name.
 */
public class ExposedServiceManager {

    private static final ExposedServiceManager instance = new ExposedServiceManager();

    public static ExposedServiceManager getInstance() {
        return instance;
    }

    public void load(Properties services) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map getServices() {
        throw new UnsupportedOperationException("not written yet");
    }
}

package coldfusion.servicelayer;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.HashMap;

/**
 * The server services exposed to users, by name: each entry of the exposed-services file names a
 * service and the component that serves it.
 */
public class ExposedServiceManager {

    private static final ExposedServiceManager instance = new ExposedServiceManager();

    private Map services = Collections.EMPTY_MAP;

    public static ExposedServiceManager getInstance() {
        return instance;
    }

    /** Replaces the exposed services with those of the file. */
    public synchronized void load(Properties services) {
        Map loaded = new HashMap();
        for (String name : services.stringPropertyNames()) {
            loaded.put(name, services.getProperty(name).trim());
        }
        this.services = Collections.unmodifiableMap(loaded);
    }

    public synchronized Map getServices() {
        return services;
    }
}

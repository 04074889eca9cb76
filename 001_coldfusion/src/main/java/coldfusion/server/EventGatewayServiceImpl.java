package coldfusion.server;

import coldfusion.eventgateway.Gateway;
import coldfusion.log.CFLogs;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The event gateway service, its gateway instances read from the server root's lib/neo-event.xml:
 * a ConfigMap whose "gateways" ConfigMap maps each gateway id to a ConfigMap of "class" (the
 * gateway class, made with its constructor (String id, String configFile)), "configFile" (may be
 * empty) and "startup" (false: made but not started). The instances start with the service.
 */
public class EventGatewayServiceImpl extends ServiceBase implements EventGatewayService {

    private final File configFile;
    private final Map<String, Gateway> gateways = new HashMap<String, Gateway>();
    /**
     * Guarded by the synchronized incrementEventsOut.
     */
    private final Map<String, Long> eventsOut = new HashMap<String, Long>();

    public EventGatewayServiceImpl(File configFile) {
        this.configFile = configFile;
    }

    public void load() throws ServiceException {
        ConfigMap settings = (ConfigMap) deserialize(configFile);
        Map instances = (Map) settings.get("gateways");
        // With no "gateways" entry the service runs with no gateways.
        if (instances == null)
            return;
        for (Iterator i = instances.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String id = (String) e.getKey();
            Map gw = (Map) e.getValue();
            String config = (String) gw.get("configFile");
            try {
                // Loaded and initialized through the context class loader; the class needs a
                // public (String, String) constructor.
                Gateway g = (Gateway) Class.forName((String) gw.get("class"), true, Thread.currentThread().getContextClassLoader())
                        .getConstructor(String.class, String.class)
                        .newInstance(id, config == null || config.length() == 0 ? null : config);
                // Stored before start, so a gateway whose start throws stays reachable and is
                // still stopped at shutdown.
                gateways.put(id, g);
                // Only an explicit Boolean FALSE skips the start; a missing startup value starts
                // the gateway.
                if (!Boolean.FALSE.equals(gw.get("startup")))
                    g.start();
            } catch (Exception ex) {
                // One failing gateway is logged and skipped, and the rest still load.
                CFLogs.SERVER_LOG.error("The event gateway " + id + " could not be started", ex);
            }
        }
    }

    public void stop() throws ServiceException {
        for (Gateway g : gateways.values()) {
            try {
                g.stop();
            } catch (RuntimeException ex) {
                CFLogs.SERVER_LOG.error(ex);
            }
        }
        gateways.clear();
        super.stop();
    }

    public Gateway getGateway(String gatewayId) {
        return gateways.get(gatewayId);
    }

    public synchronized void incrementEventsOut(String gatewayId) {
        // The first event for an id stores 1; later ones add 1.
        eventsOut.merge(gatewayId, Long.valueOf(1), Long::sum);
    }
}

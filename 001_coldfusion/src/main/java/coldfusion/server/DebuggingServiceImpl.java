package coldfusion.server;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The debugging service, its settings read from the server root's lib/neo-debug.xml (a ConfigMap:
 * enabled, showdebug, iplist, the comma-separated addresses that may see the debugging output,
 * none meaning all). What a request does for the debugging output is recorded in the request, as
 * the list EVENTS_ATTRIBUTE of its events.
 */
public class DebuggingServiceImpl extends ServiceBase implements DebuggingService {

    /** The request attribute holding the request's debugging events, a List of Structs. */
    public static final String EVENTS_ATTRIBUTE = "coldfusion.debug.events";

    private final File configFile;
    /**
     * Starts empty, so before load every flag reads false and isValidIP lets every address
     * through.
     */
    private ConfigMap settings = new ConfigMap();

    private final Debugger debugger = new Debugger() {
        /** An http event: url, response, the location of the call, starttime and endtime (ms). */
        public void http(String url, Object response, Throwable location, long startTime, long endTime) {
            FusionContext fc = FusionContext.getCurrent();
            // Outside a request, with no FusionContext or no request, the event is dropped.
            if (fc == null || fc.request == null)
                return;
            List events = (List) fc.request.getAttribute(EVENTS_ATTRIBUTE);
            // The list is made on the first event and kept on the request, so it lives only as
            // long as that request.
            if (events == null) {
                events = new ArrayList();
                fc.request.setAttribute(EVENTS_ATTRIBUTE, events);
            }
            Struct event = new Struct();
            event.put("type", "http");
            event.put("url", url);
            event.put("response", response);
            event.put("location", location);
            event.put("starttime", Long.valueOf(startTime));
            event.put("endtime", Long.valueOf(endTime));
            events.add(event);
        }

        public void unexpected(Throwable t) {
            CFLogs.SERVER_LOG.error("Unexpected error", t);
        }
    };

    public DebuggingServiceImpl(File configFile) {
        this.configFile = configFile;
        setWatchFile(configFile);
    }

    public void load() throws ServiceException {
        settings = (ConfigMap) deserialize(configFile);
    }

    public boolean isEnabled() {
        // Only a Boolean TRUE counts: a missing key or a text "true" gives false.
        return Boolean.TRUE.equals(settings.get("enabled"));
    }

    public boolean getShowdebug() {
        return Boolean.TRUE.equals(settings.get("showdebug"));
    }

    public boolean isValidIP(String address) {
        String list = (String) settings.get("iplist");
        // No list, or only blanks, means every address may see the output.
        if (list == null || list.trim().length() == 0)
            return true;
        String[] ips = list.split(",");
        for (int i = 0; i < ips.length; i++) {
            // Spaces around the commas are ignored; the match is exact text equality, so there are
            // no ranges or patterns.
            if (ips[i].trim().equals(address))
                return true;
        }
        return false;
    }

    public Debugger getDebugger() {
        return debugger;
    }
}

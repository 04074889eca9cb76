package coldfusion.document;

import coldfusion.document.webkit.PDFgServiceManager;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.ConfigMap;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the PDF generation service managers of this server (the local one and the registered
 * remote ones) and the private key that signs requests to them. Under the Standard licence at
 * most one manager is enabled.
 */
public class PDFgServiceManagerHelper {

    /**
     * There is one instance, so the managers and key state are shared across the server.
     */
    private static final PDFgServiceManagerHelper instance = new PDFgServiceManagerHelper();

    /** The file, in the private key folder, that holds the service's private key, encrypted. */
    private static final String PRIVATE_KEY_FILE = "pdfgservice.key";

    /** Whether this platform has a local service manager (Windows and Linux). */
    public static boolean supportsLocalSM = SystemInfo.isWindows() || SystemInfo.isLinux();

    /**
     * Keyed by name: a manager replaces the one of the same name. Re-adding a manager moves it to
     * the end of the order.
     */
    private final Map<String, PDFgServiceManager> managers = new LinkedHashMap<String, PDFgServiceManager>();
    private String privateKeyPath;
    private String seed;
    /**
     * A value of 0 or less leaves the local manager disabled.
     */
    private int defaultPort;
    /** The stored private key as it is stored (encrypted); never decoded here. */
    private String encryptedPrivateKey;

    public static PDFgServiceManagerHelper getInstance() {
        return instance;
    }

    public void setPrivateKeyPath(String privateKeyPath) {
        this.privateKeyPath = privateKeyPath;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }

    public void setDefaultPort(int defaultPort) {
        this.defaultPort = defaultPort;
    }

    /** Reads the stored, encrypted private key; none is there unless the service was installed. */
    public void loadPrivateKey() {
        File f = new File(privateKeyPath, PRIVATE_KEY_FILE);
        try {
            // Trimmed, so a trailing newline is not part of the key; a missing file or a read
            // error leaves null.
            encryptedPrivateKey = f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8").trim() : null;
        } catch (IOException e) {
            encryptedPrivateKey = null;
            CFLogs.SERVER_LOG.error(e);
        }
    }

    /**
     * Stores the private key again under the current seed. That needs the key decoded, which this
     * server does not do: a stored key stays as it is, and the change is logged.
     */
    public void reEncryptPKey() {
        // This is logged only when a key is held.
        if (encryptedPrivateKey != null) {
            CFLogs.SERVER_LOG.error("The PDF service's private key in " + privateKeyPath + PRIVATE_KEY_FILE
                    + " stays encrypted under the previous seed: it is not decoded here");
        }
    }

    /** The local manager, "localhost" on the port the service's jetty.xml gave (enabled when one did). */
    public PDFgServiceManager createLocalPDFgServiceManager() {
        // The arguments are name, hostname, port, weight 1, not https, and local.
        PDFgServiceManager manager = new PDFgServiceManager("localhost", "localhost", defaultPort, 1, false, true);
        manager.setEnabled(defaultPort > 0);
        // Registered without verify; only the licence check applies.
        addServiceManager(manager, false);
        return manager;
    }

    /** A remote manager, registered enabled when it answers and the licence allows. */
    public PDFgServiceManager createRegisterPDFgServiceManager(String name, String hostname, int port, int weight, boolean isHttps) {
        PDFgServiceManager manager = new PDFgServiceManager(name, hostname, port, weight, isHttps, false);
        // Enabled first because addServiceManager verifies only enabled managers; the licence
        // limit may then disable it again.
        manager.setEnabled(true);
        addServiceManager(manager, true);
        return manager;
    }

    public PDFgServiceManager loadFromConfigMap(ConfigMap config) {
        // port and weight must be present as Numbers; a missing https, local or enabled reads as
        // false.
        PDFgServiceManager manager = new PDFgServiceManager((String) config.get("name"), (String) config.get("hostname"),
                ((Number) config.get("port")).intValue(), ((Number) config.get("weight")).intValue(),
                Boolean.TRUE.equals(config.get("https")), Boolean.TRUE.equals(config.get("local")));
        manager.setEnabled(Boolean.TRUE.equals(config.get("enabled")));
        return manager;
    }

    /**
     * The keys match loadFromConfigMap, so a stored map reads back to the same settings.
     */
    public Map serializeToMap(PDFgServiceManager manager) {
        ConfigMap map = new ConfigMap();
        map.put("name", manager.getName());
        map.put("hostname", manager.getHostname());
        map.put("port", Integer.valueOf(manager.getPort()));
        map.put("weight", Integer.valueOf(manager.getWeight()));
        map.put("https", Boolean.valueOf(manager.isHttps()));
        map.put("enabled", Boolean.valueOf(manager.isEnabled()));
        map.put("local", Boolean.valueOf(manager.isLocal()));
        return map;
    }

    /**
     * Registers the manager, verifying it first when asked (one that does not answer is disabled);
     * under the Standard licence it is disabled when another is enabled. Returns true when adding
     * changed the manager, so its stored form must be written again.
     */
    public synchronized boolean addServiceManager(PDFgServiceManager manager, boolean verify) {
        // Taken before verify and the licence check, so the result tells whether either of them
        // changed the flag.
        boolean wasEnabled = manager.isEnabled();
        // Removed first so mayEnable does not count an older entry of the same name against this
        // one.
        managers.remove(manager.getName());
        if (verify && manager.isEnabled() && !manager.verify()) {
            manager.setEnabled(false);
        }
        if (manager.isEnabled() && !mayEnable(manager)) {
            manager.setEnabled(false);
        }
        managers.put(manager.getName(), manager);
        // A manager added disabled never counts as changed, because nothing here enables it.
        return manager.isEnabled() != wasEnabled;
    }

    /** Registers the manager, verified. */
    public boolean addServiceManager(PDFgServiceManager manager) {
        return addServiceManager(manager, true);
    }

    public synchronized PDFgServiceManager getServiceManager(String name) {
        return managers.get(name);
    }

    public synchronized List<PDFgServiceManager> getServiceManagers() {
        // A copy, so callers may iterate it while managers change.
        return new ArrayList<PDFgServiceManager>(managers.values());
    }

    /** The enabled manager of the highest weight that a conversion goes to. */
    public synchronized PDFgServiceManager getAvailableServiceManager() {
        // Ties go to the earliest registered, since only a strictly higher weight replaces best;
        // for example, with weights 2, 5, 5 the first 5 wins.
        PDFgServiceManager best = null;
        for (PDFgServiceManager m : managers.values()) {
            if (m.isEnabled() && (best == null || m.getWeight() > best.getWeight())) {
                best = m;
            }
        }
        if (best == null) {
            // This is also thrown when no manager is registered.
            throw new NoEnabledServiceManagerException();
        }
        return best;
    }

    /** Returns the manager to store again, or null when nothing changed. */
    public synchronized PDFgServiceManager enableServiceManager(PDFgServiceManager manager) {
        // An already enabled manager skips the licence check and has nothing to store.
        if (manager.isEnabled()) {
            return null;
        }
        if (!mayEnable(manager)) {
            throw new DocumentServiceImpl.LicenseRestrictionServiceManagerException();
        }
        manager.setEnabled(true);
        return manager;
    }

    /** Returns the manager to store again, or null when nothing changed. */
    public synchronized PDFgServiceManager disableServiceManager(PDFgServiceManager manager) {
        if (!manager.isEnabled()) {
            return null;
        }
        manager.setEnabled(false);
        return manager;
    }

    /** Takes the manager out of service: out of the registry with remove, else only disabled. */
    public synchronized void unRegisterServiceManager(PDFgServiceManager manager, boolean remove) {
        if (remove) {
            // Drops whatever entry holds this name; the manager's enabled flag stays as it was.
            managers.remove(manager.getName());
        } else {
            manager.setEnabled(false);
        }
    }

    /** Whether the manager answers; one that does not is disabled. */
    public boolean verifyServiceManager(PDFgServiceManager manager) {
        // This neither registers the manager nor checks the licence.
        boolean ok = manager.verify();
        if (!ok) {
            manager.setEnabled(false);
        }
        return ok;
    }

    /** Throws when the licence is Standard and a manager is enabled. */
    public synchronized void checkDisabledForStd() {
        // Unlike mayEnable, any enabled manager counts here, with no exception for a given one.
        if (isStandard()) {
            for (PDFgServiceManager m : managers.values()) {
                if (m.isEnabled()) {
                    throw new DocumentServiceImpl.LicenseRestrictionServiceManagerException();
                }
            }
        }
    }

    /** No licence service counts as the most restricted licence. */
    private static boolean isStandard() {
        LicenseService license = ServiceFactory.getLicenseService();
        return license == null || license.isStandard();
    }

    /** Under the Standard licence a manager may be enabled only while no other one is. */
    private boolean mayEnable(PDFgServiceManager manager) {
        // Outside the Standard licence, any number of managers may be enabled.
        if (isStandard()) {
            for (Iterator<PDFgServiceManager> it = managers.values().iterator(); it.hasNext(); ) {
                PDFgServiceManager m = it.next();
                // Compared by identity, so the manager never blocks its own enabling.
                if (m != manager && m.isEnabled()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** No enabled service manager is there to make the PDF. */
    public static class NoEnabledServiceManagerException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }
}

package coldfusion.document;

import coldfusion.document.webkit.PDFgServiceManager;
import coldfusion.server.ConfigMap;

import java.util.List;
import java.util.Map;

/**
 * Keeps the PDF generation service managers of this server (the local one and the registered
 * remote ones) and the private key that signs requests to them.
 */
public class PDFgServiceManagerHelper {

    private static final PDFgServiceManagerHelper instance = new PDFgServiceManagerHelper();

    /** Whether this platform has a local service manager; none is part of this tree. */
    public static boolean supportsLocalSM;

    private String privateKeyPath;
    private String seed;
    private int defaultPort;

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

    public void loadPrivateKey() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Stores the private key again under the current seed. */
    public void reEncryptPKey() {
        throw new UnsupportedOperationException("not written yet");
    }

    public PDFgServiceManager createLocalPDFgServiceManager() {
        throw new UnsupportedOperationException("not written yet");
    }

    public PDFgServiceManager createRegisterPDFgServiceManager(String name, String hostname, int port, int weight, boolean isHttps) {
        throw new UnsupportedOperationException("not written yet");
    }

    public PDFgServiceManager loadFromConfigMap(ConfigMap config) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map serializeToMap(PDFgServiceManager manager) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Returns true when adding changed the manager, so its stored form must be written again. */
    public boolean addServiceManager(PDFgServiceManager manager, boolean verify) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean addServiceManager(PDFgServiceManager manager) {
        throw new UnsupportedOperationException("not written yet");
    }

    public PDFgServiceManager getServiceManager(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List<PDFgServiceManager> getServiceManagers() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Returns the manager to store again, or null when nothing changed. */
    public PDFgServiceManager enableServiceManager(PDFgServiceManager manager) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Returns the manager to store again, or null when nothing changed. */
    public PDFgServiceManager disableServiceManager(PDFgServiceManager manager) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void unRegisterServiceManager(PDFgServiceManager manager, boolean remove) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean verifyServiceManager(PDFgServiceManager manager) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Throws when the licence is Standard and a manager is enabled. */
    public void checkDisabledForStd() {
        throw new UnsupportedOperationException("not written yet");
    }
}

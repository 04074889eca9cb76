/*
 * Manages the settings and font registration behind PDF document generation, the local and remote
 * office-conversion settings, and a registry of PDF-generation service managers, all persisted to
 * config_file. The constructor fills JVM-wide static property tables for font mapping and jpedal.
 * load() then deserializes the stored Vector of ConfigMaps. start() subscribes to PasswordUtils
 * seed changes and runs initializeDocumentService on a background thread. That thread registers
 * fonts, rebuilds the service managers, and finally sets initialized and wakes waiters, so the
 * font query methods block in waitForInitialization until it finishes. Each service manager
 * operation changes both the live object held by pdfgHelper and its serialized entry in
 * pdfgServiceManagersConfig, which store() writes back.
 */
package coldfusion.document;

import coldfusion.document.webkit.PDFgServiceManager;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.InvalidPathException;
import coldfusion.server.ConfigMap;
import coldfusion.server.DocumentService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;
import coldfusion.tagext.lang.HtmlToPdfTag;
import coldfusion.util.FastHashtable;
import coldfusion.util.IPAddressUtils;
import coldfusion.util.PasswordUtils;
import coldfusion.util.Utils;

import com.adobe.internal.ddxm.Executive;
import com.adobe.internal.pdfm.util.FontSetBuilder;
import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSetManager;
import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;

import flex.util.RB;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as an Observer so PasswordUtils can push a new seed through update(); start() registers it.
 */
public class DocumentServiceImpl extends ServiceBase implements DocumentService, Observer {
    /**
     * Message key looked up in the resource bundle when updateDefaultPDFGPort fails to read or
     * parse jetty.xml.
     */
    private static final String JETTY_READ_ERROR = "JETTY_READ_ERROR";
    /**
     * Path suffix appended to the runtime root directory; on a '/' separator it reads
     * "/jetty/etc/jetty.xml".
     */
    private static final String JETYXML_PATHPART = File.separator + "jetty" + File.separator + "etc" + File.separator + "jetty.xml";
    /**
     * Serialized settings file, read by load(), written by store() and set as the watched file in
     * the constructor.
     */
    private File config_file = null;
    private File wmimagefile = null;
    /**
     * Built from FontFactory's registered faces by TransferSettingToConfigMap; it is never
     * deserialized or written by store().
     */
    private ConfigMap fontConfigMap = null;
    /**
     * Maps each user-registered font path, file or directory, to itself; stored at index 0 of the
     * settings Vector.
     */
    private ConfigMap userFontConfigMap = null;
    private ConfigMap localOpenOfficeConfig = null;
    private ConfigMap remoteOpenOfficeConfig = null;
    /**
     * Keyed by service manager name, each value being the map produced by
     * pdfgHelper.serializeToMap; stored at index 3 of the settings Vector.
     */
    private ConfigMap pdfgServiceManagersConfig = null;
    /**
     * Static tables shared by every instance; the constructor loads each only while it is still
     * empty, so the first successful load wins.
     */
    private static Properties awtfontmapper = new Properties();
    private static Properties awtfontmapperbak = new Properties();
    private static Properties jpedalProperties = new Properties();
    /**
     * Directories of system fonts collected in TransferSettingToConfigMap and passed to
     * Executive.initFonts.
     */
    private static Set systemFontDirs = new HashSet();
    /**
     * Directories and files of user fonts, with any ",n" collection suffix stripped; pruned of
     * missing paths in callAssemblerInitFonts.
     */
    private static Set<String> userFontDirs = new HashSet();
    /**
     * Set to true under the instance lock at the end of initializeDocumentService;
     * waitForInitialization blocks until it is true.
     */
    private boolean initialized = false;
    private PDFgServiceManagerHelper pdfgHelper = PDFgServiceManagerHelper.getInstance();
    protected static String oldSeed = "OLD_SEED_PLACEHOLDER";
    private String officeLocation = "";
    private String hostname = "";
    private String port = "";
    /**
     * Returned by getPresentationExpiryTime; starts at 300 and changes only through
     * setPresentationExpiryTime, and store() does not persist it.
     */
    private int expiryTime = 300;
    /**
     * Latest seed received from PasswordUtils; null until the first update.
     */
    private String seed;

    @Override
    public void update(Observable o, Object arg) {
        // Captures the previous seed before it is overwritten so the first seed can be told apart
        // from a later change.
        String oldSeed = this.seed;
        // Only notifications from PasswordUtils that carry a String are acted on; anything else is
        // ignored.
        if (o instanceof PasswordUtils && arg != null && arg instanceof String) {
            String seedVal = (String) arg;
            if (seedVal != null && seedVal.length() > 0) {
                this.seed = seedVal;
                this.pdfgHelper.setSeed(seedVal);
                // On the very first seed there is nothing to re-encrypt, so only a later change
                // triggers reEncryptPKey with the new seed.
                if (oldSeed == null) return;
                this.pdfgHelper.reEncryptPKey();
            }
        }

    }

    /**
     * Loads the three static property tables, each guarded by isEmpty so it loads once per JVM. An
     * IOException is swallowed and leaves that table empty, so a later instance tries again.
     */
    public DocumentServiceImpl(File config_file, File wmimagefile, String _rootdir) {
        this.config_file = config_file;
        this.wmimagefile = wmimagefile;
        File fontpropeties = null;

        try {
            // Private key lives under <root>/lib/, and the path must be set before
            // initializeDocumentService calls loadPrivateKey.
            this.pdfgHelper.setPrivateKeyPath(_rootdir + File.separator + "lib" + File.separator);
            if (awtfontmapper.isEmpty()) {
                // Prefers cffont.properties.<language>, such as cffont.properties.fr for a French
                // default locale, and falls back to plain cffont.properties.
                fontpropeties = this.getFontPropertiesFile(_rootdir, true);
                FileInputStream fis = new FileInputStream(fontpropeties);
                awtfontmapper.load(fis);
                fis.close();
                // A non-empty defaultbasefont entry is copied into a system property so it takes
                // effect for the HTML renderer's base font family.
                String defaultbasefont = awtfontmapper.getProperty("defaultbasefont");
                if (defaultbasefont != null && defaultbasefont.length() > 0) {
                    System.setProperty("ice.pilots.html4.baseFontFamily", defaultbasefont);
                }
            }
        } catch (IOException e) {
        }

        try {
            if (awtfontmapperbak.isEmpty()) {
                // On Windows the backup mapping comes from the JRE font.properties search;
                // elsewhere it is the plain cffont.properties.
                if (SystemInfo.isWindows()) {
                    File fontpropertiesbak = this.getFontPropertiesFile();
                    FileInputStream fisbak = new FileInputStream(fontpropertiesbak);
                    awtfontmapperbak.load(fisbak);
                    fisbak.close();
                } else {
                    File fontpropertiesbak = this.getFontPropertiesFile(_rootdir, false);
                    // The backup is loaded only when the primary file was a locale-specific one,
                    // for example cffont.properties.ja versus cffont.properties. If the primary
                    // table had already been loaded earlier, fontpropeties is null and the backup
                    // stays empty on this path.
                    if (fontpropeties != null && !fontpropeties.getName().equalsIgnoreCase(fontpropertiesbak.getName())) {
                        FileInputStream fisbak = new FileInputStream(fontpropertiesbak);
                        awtfontmapperbak.load(fisbak);
                        fisbak.close();
                    }
                }
            }
        } catch (IOException e) {
        }

        try {
            if (jpedalProperties.isEmpty()) {
                // jpedal.properties is read from <root>/lib; a missing file raises IOException,
                // which is swallowed below.
                String propertyfilepath = _rootdir + File.separator + "lib" + File.separator + "jpedal.properties";
                FileInputStream fis = new FileInputStream(propertyfilepath);
                jpedalProperties.load(fis);
                fis.close();
                // A non-empty fontmaps entry is copied into the org.jpedal.fontmaps system
                // property.
                String fontmaps = jpedalProperties.getProperty("fontmaps");
                if (fontmaps != null && fontmaps.length() > 0) {
                    System.setProperty("org.jpedal.fontmaps", fontmaps);
                }
            }
        } catch (IOException e) {
        }

        // Turns on watching of the settings file so the base service can detect changes to it.
        this.setEnableWatch(true);
        this.setWatchFile(config_file);
    }

    @Override
    public void start() throws ServiceException {
        // Registering as an observer after super.start() lets seed changes reach update() from
        // then on.
        super.start();
        PasswordUtils.getInstance().addObserver(this);
        // On Mac the JPedal font registry is initialized synchronously here; on other platforms it
        // happens inside the background initialization.
        if (SystemInfo.isMac()) {
            JPedalFontRegistry.init();
        }

        (new Thread() {
            @Override
            public void run() {
                // Font scanning runs off the caller's thread so start() returns at once; methods
                // needing fonts wait in waitForInitialization.
                DocumentServiceImpl.this.initializeDocumentService();
            }
        }).start();
    }

    @Override
    public void stop() throws ServiceException {
        (new Thread() {
            @Override
            public void run() {
                // Office shutdown is attempted only with a '\' file separator, an os.arch without
                // "64", and an available office; it runs on its own thread so stop() does not wait
                // for it.
                if (File.separatorChar == '\\' && !System.getProperty("os.arch").contains("64") && OpenOfficeUNOHelper.isOOAvailable()) {
                    OpenOfficeUNOHelper.shutdownOffice();
                }

            }
        }).start();
    }

    /**
     * Runs once on the thread started by start(). It registers system, bundled and user fonts,
     * wires the ConfigMap listeners, loads the key and managers, and then releases waiters.
     */
    private void initializeDocumentService() {
        // The outer catch makes sure the synchronized block at the end always runs, so waiters are
        // released even when initialization fails.
        try {
            try {
                if (!SystemInfo.isMac()) {
                    JPedalFontRegistry.init();
                }

                // Default system font directories are registered first, then the fonts bundled
                // under <root>/lib/fonts.
                FontFactory.registerDirectories();
                JPedalFontRegistry.registerDirectories();
                String sCFFontDir = ServiceFactory.getRuntimeService().getRootDir() + File.separator + "lib" + File.separator + "fonts";
                // On Mac OS the bundled directory becomes <root>/lib/fonts/_macos.
                if (System.getProperty("os.name").startsWith("Mac OS")) {
                    sCFFontDir = sCFFontDir.concat(File.separator + "_macos");
                }

                FontFactory.registerDirectory(sCFFontDir);
                JPedalFontRegistry.registerDirectory(sCFFontDir);
                // fontConfigMap is built before registerUserFonts runs, so it reflects only fonts
                // known to FontFactory at this point.
                this.TransferSettingToConfigMap();
                // Re-registers every stored user font path; entries that fail are logged and
                // removed from userFontConfigMap.
                this.registerUserFonts();
                // Setting the system property coldfusion.disableassemblerfonts to true skips
                // passing font directories to Executive.initFonts.
                if (!Boolean.getBoolean("coldfusion.disableassemblerfonts")) {
                    this.callAssemblerInitFonts();
                }
            } catch (Throwable e) {
                // A font failure is logged, and the listener, key and manager setup below still
                // runs.
                CFLogs.SERVER_LOG.error(e);
            }

            // Listeners are attached only after startup registration; the user font map is marked
            // changed while both office maps are marked unchanged.
            this.userFontConfigMap.setConfigMapListener(this);
            this.userFontConfigMap.setChanged();
            this.localOpenOfficeConfig.setConfigMapListener(this);
            this.localOpenOfficeConfig.setUnchanged();
            this.remoteOpenOfficeConfig.setConfigMapListener(this);
            this.remoteOpenOfficeConfig.setUnchanged();
            // Loads the private key from the path given in the constructor before any stored
            // service manager is rebuilt.
            this.pdfgHelper.loadPrivateKey();
            // Setting the system property coldfusion.pdfgskip to true leaves the live manager
            // registry empty, although the stored config map is kept.
            if (!Boolean.getBoolean("coldfusion.pdfgskip")) {
                this.loadPDFgServiceManagers();
            }

            this.pdfgServiceManagersConfig.setConfigMapListener(this);
            this.pdfgServiceManagersConfig.setChanged();
            // On platforms other than Windows and Linux, a manager named "localhost" is removed
            // from both registry and config, and an error is logged; the null check keeps removeSM
            // from throwing.
            if (!SystemInfo.isWindows() && !SystemInfo.isLinux() && this.pdfgHelper.getServiceManager("localhost") != null) {
                this.removeSM("localhost");
                CFLogs.SERVER_LOG.error("Local service Manager found on unsupported platform.");
            }

            HtmlToPdfTag.setupWaterMarkImage();
        } catch (Throwable e) {
            CFLogs.SERVER_LOG.error(e);
        }

        // Setting the flag and calling notifyAll under the same monitor that waitForInitialization
        // waits on wakes every blocked caller.
        synchronized (this) {
            this.initialized = true;
            this.notifyAll();
        }
    }

    @Override
    public Map getResourceBundle() {
        // Built lazily on first call. Keys and types are empty, and each formats list names seven
        // formatters: four string, one number and two boolean.
        if (rb == null) {
            rb = new HashMap();
            rb.put("neo_font.keys", "");
            rb.put("neo_font.types", "");
            rb.put("neo_font.formats", "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter");
            rb.put("neo_user_font.keys", "");
            rb.put("neo_user_font.types", "");
            rb.put("neo_user_font.formats", "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter");
        }

        return rb;
    }

    @Override
    public void load() throws ServiceException {
        // fontConfigMap always starts empty here and is filled later by
        // TransferSettingToConfigMap, never read from the file.
        this.fontConfigMap = new ConfigMap();
        this.fontConfigMap.init(this, "neo_font");

        try {
            try {
                // The file holds either a Vector of ConfigMaps in index order (user fonts, local
                // office, remote office, managers) or a single ConfigMap holding only the user
                // fonts.
                Object configObject = deserialize(this.config_file);
                Vector configVector;
                if (configObject instanceof Vector) {
                    configVector = (Vector) configObject;
                    this.userFontConfigMap = (ConfigMap) configVector.get(0);
                    this.localOpenOfficeConfig = (ConfigMap) configVector.get(1);
                    this.remoteOpenOfficeConfig = (ConfigMap) configVector.get(2);
                    // A three-element Vector has no manager map, so pdfgServiceManagersConfig
                    // stays null and is replaced with an empty map below.
                    if (configVector.size() > 3) {
                        this.pdfgServiceManagersConfig = (ConfigMap) configVector.get(3);
                    }
                } else {
                    this.userFontConfigMap = (ConfigMap) configObject;
                }

                if (this.localOpenOfficeConfig != null) {
                    // A missing "path" entry leaves officeLocation as "" rather than null.
                    this.officeLocation = (String) this.localOpenOfficeConfig.get("path");
                    if (this.officeLocation == null) {
                        this.officeLocation = "";
                    }
                } else {
                    this.localOpenOfficeConfig = new ConfigMap();
                }

                if (this.remoteOpenOfficeConfig != null) {
                    this.hostname = (String) this.remoteOpenOfficeConfig.get("hostname");
                    this.port = (String) this.remoteOpenOfficeConfig.get("port");
                    // Without a hostname both values are cleared, so a port is kept only alongside
                    // a hostname.
                    if (this.hostname == null) {
                        this.hostname = "";
                        this.port = "";
                    }
                } else {
                    this.remoteOpenOfficeConfig = new ConfigMap();
                }

                if (this.pdfgServiceManagersConfig == null) {
                    this.pdfgServiceManagersConfig = new ConfigMap();
                }
            } catch (Exception ex) {
                CFLogs.SERVER_LOG.applog("information", "DocumentService", "Recovering from a corrupt neo-document.xml file", ex);
                this.userFontConfigMap = new ConfigMap();
                this.remoteOpenOfficeConfig = new ConfigMap();
                this.localOpenOfficeConfig = new ConfigMap();
                this.pdfgServiceManagersConfig = new ConfigMap();
                CFLogs.SERVER_LOG.applog("information", "DocumentService", "Recovered from a corrupt neo-document.xml file");
            }

            // Binds the three persisted maps to their config names; a failure here is printed and
            // rethrown as ServiceException.
            this.userFontConfigMap.init(this, "neo_user_font");
            this.localOpenOfficeConfig.init(this, "openoffice_local_config");
            this.remoteOpenOfficeConfig.init(this, "openoffice_remote_config");
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ServiceException(ex);
        }
    }

    /**
     * Creates the local manager through the helper and records its serialized form under the
     * manager's own name.
     */
    private void createLocalPDFgServiceManager() {
        PDFgServiceManager serviceManager = this.pdfgHelper.createLocalPDFgServiceManager();
        this.pdfgServiceManagersConfig.put(serviceManager.getName(), this.pdfgHelper.serializeToMap(serviceManager));
    }

    private void loadPDFgServiceManagers() {
        // With no stored managers and local support, a single local manager is created, using the
        // port read from jetty.xml. Otherwise each stored ConfigMap value is rebuilt into a
        // manager and values of other types are skipped.
        if (this.pdfgServiceManagersConfig.isEmpty() && PDFgServiceManagerHelper.supportsLocalSM) {
            this.updateDefaultPDFGPort();
            this.createLocalPDFgServiceManager();
        } else {
            Enumeration keys = this.pdfgServiceManagersConfig.keys();

            while (keys.hasMoreElements()) {
                String itemKey = (String) keys.nextElement();
                Object itemObj = this.pdfgServiceManagersConfig.get(itemKey);
                if (itemObj instanceof ConfigMap) {
                    PDFgServiceManager manager = this.pdfgHelper.loadFromConfigMap((ConfigMap) itemObj);
                    // addServiceManager reports whether the manager changed while being added;
                    // only then is its stored form rewritten.
                    boolean updateConfig = this.pdfgHelper.addServiceManager(manager, false);
                    if (updateConfig) {
                        this.pdfgServiceManagersConfig.put(manager.getName(), this.pdfgHelper.serializeToMap(manager));
                    }
                }
            }
        }

    }

    // Reads the default connector port from the bundled jetty.xml
    private void updateDefaultPDFGPort() {
        // Resolves to <root>/jetty/etc/jetty.xml; a missing file leaves the helper's default port
        // untouched.
        String jettyFilePath = ServiceFactory.getRuntimeService().getRootDir() + JETYXML_PATHPART;

        try {
            File jettyFile = new File(jettyFilePath);
            if (jettyFile != null && jettyFile.exists()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // External general and parameter entities, external DTD loading and entity
                // expansion are all turned off, so only the file's own content is parsed.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(jettyFile);
                // The "*" wildcard returns every element in document order, so connectors are
                // examined in the order they appear.
                NodeList list = doc.getElementsByTagName("*");

                for (int i = 0; i < list.getLength(); ++i) {
                    Element element = (Element) list.item(i);
                    // Matches <New class="...Connector"> elements case-insensitively by suffix;
                    // for example, class="org.eclipse.jetty.server.ServerConnector" qualifies.
                    if (element != null && element.getNodeName().equalsIgnoreCase("New")) {
                        String classValue = element.getAttribute("class");
                        if (classValue != null && classValue.toLowerCase().endsWith("connector")) {
                            // Searches every descendant <Set> element, not only direct children,
                            // for one whose name attribute is "port" in any case.
                            NodeList childNodes = element.getElementsByTagName("Set");
                            if (childNodes != null) {
                                int len = childNodes.getLength();

                                for (int j = 0; j < len; ++j) {
                                    Element childElement = (Element) childNodes.item(j);
                                    if (childElement != null && childElement.getAttribute("name").equalsIgnoreCase("port")) {
                                        Node portValueNode = childElement.getFirstChild();
                                        // Blank text before a nested element on its own line is skipped.
                                        while (portValueNode != null && portValueNode.getNodeType() == Node.TEXT_NODE
                                                && portValueNode.getTextContent().trim().length() == 0 && portValueNode.getNextSibling() != null) {
                                            portValueNode = portValueNode.getNextSibling();
                                        }
                                        // Accepts two forms: <Set name="port"><SystemProperty
                                        // name="jetty.port" default="8080"/></Set> takes the
                                        // default attribute, and <Set name="port">8080</Set> takes
                                        // the text.
                                        if (portValueNode != null) {
                                            if (portValueNode.getNodeName().equalsIgnoreCase("SystemProperty")) {
                                                Node portAttrNameAttr = portValueNode.getAttributes().getNamedItem("name");
                                                if (portAttrNameAttr != null && portAttrNameAttr.getNodeValue().equalsIgnoreCase("jetty.port")) {
                                                    Node portAttrDefaultAttr = portValueNode.getAttributes().getNamedItem("default");
                                                    // A SystemProperty with no default attribute or a
                                                    // non-numeric value throws here, and the outer catch
                                                    // logs it.
                                                    String portAttrText = portAttrDefaultAttr.getNodeValue();
                                                    this.pdfgHelper.setDefaultPort(new Integer(portAttrText));
                                                    // The break leaves only the inner <Set> loop, so a
                                                    // later connector element can set the port again and
                                                    // the last match wins.
                                                    break;
                                                }
                                            } else {
                                                String portNodeText = portValueNode.getTextContent();
                                                if (portNodeText != null && portNodeText.length() > 0) {
                                                    this.pdfgHelper.setDefaultPort(new Integer(portNodeText));
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parsing or number error is logged under JETTY_READ_ERROR and the default port
            // stays as it was.
            CFLogs.SERVER_LOG.error(RB.getString(DocumentServiceImpl.class, "JETTY_READ_ERROR"), e);
        }

    }

    /**
     * Copies the current state of each live manager into pdfgServiceManagersConfig so store()
     * writes up-to-date values; null entries are skipped.
     */
    private void serializeServiceManagers() {
        Iterator it = this.pdfgHelper.getServiceManagers().iterator();

        while (it.hasNext()) {
            PDFgServiceManager manager = (PDFgServiceManager) it.next();
            if (manager != null) {
                this.pdfgServiceManagersConfig.put(manager.getName(), this.pdfgHelper.serializeToMap(manager));
            }
        }

    }

    /**
     * Under a standard license, the call throws LicenseRestrictionServiceManagerException when any
     * manager is already enabled, even the named one. For example, with A enabled, enabling B
     * throws.
     */
    public void enableServiceManager(String name) {
        if (name != null && name.length() > 0) {
            if (ServiceFactory.getLicenseService().isStandard() && !this.isServiceManagerEnabled()) {
                throw new LicenseRestrictionServiceManagerException();
            } else {
                PDFgServiceManager serviceManager = this.pdfgHelper.getServiceManager(name);
                if (serviceManager == null) {
                    throw new NoSuchServiceManagerException(name);
                } else {
                    // The helper may return null, and only a non-null result replaces the stored
                    // entry.
                    serviceManager = this.pdfgHelper.enableServiceManager(serviceManager);
                    if (serviceManager != null) {
                        this.pdfgServiceManagersConfig.put(serviceManager.getName(), this.pdfgHelper.serializeToMap(serviceManager));
                    }

                }
            }
        } else {
            // A null or empty name is reported as an unknown manager.
            throw new NoSuchServiceManagerException(name);
        }
    }

    // Returns true only when no service manager is currently enabled
    private boolean isServiceManagerEnabled() throws LicenseRestrictionServiceManagerException {
        // Stops at the first enabled manager; an empty list yields true.
        List<PDFgServiceManager> servicemgrs = this.pdfgHelper.getServiceManagers();

        for (int i = 0; i < servicemgrs.size(); ++i) {
            if (((PDFgServiceManager) servicemgrs.get(i)).isEnabled()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Mirrors enableServiceManager with no license check; only a non-null result from the helper
     * is persisted.
     */
    public void disableServiceManager(String name) {
        if (name != null && name.length() > 0) {
            PDFgServiceManager serviceManager = this.pdfgHelper.getServiceManager(name);
            if (serviceManager == null) {
                throw new NoSuchServiceManagerException(name);
            } else {
                serviceManager = this.pdfgHelper.disableServiceManager(serviceManager);
                if (serviceManager != null) {
                    this.pdfgServiceManagersConfig.put(serviceManager.getName(), this.pdfgHelper.serializeToMap(serviceManager));
                }

            }
        } else {
            throw new NoSuchServiceManagerException(name);
        }
    }

    public void removeServiceManager(String name) {
        // The name itself is tested as a local host, so local managers cannot be removed through
        // this method; a null name also throws LocalServiceManagerException.
        if (name != null && !IPAddressUtils.isLocalHost(name)) {
            this.removeSM(name);
        } else {
            throw new LocalServiceManagerException("remove");
        }
    }

    /**
     * Shared by removeServiceManager and the startup cleanup of unsupported platforms; unlike
     * removeServiceManager it does not refuse local names.
     */
    private void removeSM(String name) {
        PDFgServiceManager serviceManager = this.pdfgHelper.getServiceManager(name);
        if (serviceManager == null) {
            throw new NoSuchServiceManagerException(name);
        } else {
            // Only an enabled manager goes through pdfgHelper.checkDisabledForStd before it is
            // unregistered.
            if (serviceManager.isEnabled()) {
                this.pdfgHelper.checkDisabledForStd();
            }

            // Unregisters the live object first, then drops its stored entry under the same name.
            this.pdfgHelper.unRegisterServiceManager(serviceManager, true);
            this.pdfgServiceManagersConfig.remove(name);
        }
    }

    /**
     * Edits by unregistering the manager, dropping its config entry, updating the same object in
     * place, and re-registering it. The fresh serialized form is then stored under the name passed
     * in.
     */
    public void editServiceManager(String name, String hostname, int port, int weight, boolean isHttps) {
        if (name != null && name.length() > 0) {
            PDFgServiceManager serviceManager = this.pdfgHelper.getServiceManager(name);
            if (serviceManager == null) {
                throw new NoSuchServiceManagerException(name);
            } else {
                String localSMName = name;
                String host = hostname;
                // A local manager keeps its registered name and must still point at a local host;
                // any other hostname throws InvalidLocalServiceManagerAddressException before
                // anything changes.
                if (serviceManager.isLocal()) {
                    localSMName = serviceManager.getName();
                    if (!IPAddressUtils.isLocalHost(hostname)) {
                        throw new InvalidLocalServiceManagerAddressException(hostname);
                    }
                }

                if (serviceManager.isEnabled()) {
                    this.pdfgHelper.checkDisabledForStd();
                }

                this.pdfgHelper.unRegisterServiceManager(serviceManager, true);
                // For a remote manager localSMName equals name; for a local one it is the
                // manager's own name, which is the entry removed here.
                this.pdfgServiceManagersConfig.remove(localSMName);
                serviceManager.update(localSMName, host, port, weight, isHttps);
                this.pdfgHelper.addServiceManager(serviceManager);
                this.pdfgServiceManagersConfig.put(name, this.pdfgHelper.serializeToMap(serviceManager));
            }
        } else {
            throw new NoSuchServiceManagerException(name);
        }
    }

    @Override
    public void addServiceManager(String name, String hostname, int port, int weight, boolean isHttps) {
        // Requires a non-null name and a hostname that is not local; a duplicate name throws
        // ServiceManagerExistsException.
        if (name != null && !IPAddressUtils.isLocalHost(hostname)) {
            PDFgServiceManager serviceManager = this.pdfgHelper.getServiceManager(name);
            if (serviceManager != null) {
                throw new ServiceManagerExistsException();
            } else {
                // The helper creates and registers the manager in one call; its stored key is the
                // manager's own name.
                serviceManager = this.pdfgHelper.createRegisterPDFgServiceManager(name, hostname, port, weight, isHttps);
                this.pdfgServiceManagersConfig.put(serviceManager.getName(), this.pdfgHelper.serializeToMap(serviceManager));
            }
        } else {
            throw new LocalServiceManagerException("add");
        }
    }

    /**
     * Returns the stored serialized map, not the live manager; a missing or empty entry throws
     * NoSuchServiceManagerException.
     */
    public ConfigMap getServiceManager(String name) {
        if (name != null && !name.isEmpty()) {
            ConfigMap serviceManager = (ConfigMap) this.pdfgServiceManagersConfig.get(name);
            if (serviceManager != null && (serviceManager == null || !serviceManager.isEmpty())) {
                return serviceManager;
            } else {
                throw new NoSuchServiceManagerException(name);
            }
        } else {
            throw new NoSuchServiceManagerException(name);
        }
    }

    @Override
    public ConfigMap getAllServiceManagers() {
        // Returns the same map that store() writes, so callers see the serialized form and any
        // change they make to it is persisted.
        return this.pdfgServiceManagersConfig;
    }

    /**
     * Captures the enabled flag before verifying because verification may toggle it. The finally
     * block persists such a change even when the helper throws.
     */
    public boolean verifyServiceManager(String name) {
        boolean verifyStatus = false;
        if (name != null && name.length() > 0) {
            PDFgServiceManager serviceManager = this.pdfgHelper.getServiceManager(name);
            if (serviceManager == null) {
                throw new NoSuchServiceManagerException(name);
            } else {
                boolean oldEnableStatus = serviceManager.isEnabled();

                try {
                    verifyStatus = this.pdfgHelper.verifyServiceManager(serviceManager);
                } finally {
                    if (serviceManager.isEnabled() != oldEnableStatus) {
                        this.pdfgServiceManagersConfig.put(serviceManager.getName(), this.pdfgHelper.serializeToMap(serviceManager));
                    }

                }

                return verifyStatus;
            }
        } else {
            throw new NoSuchServiceManagerException(name);
        }
    }

    /**
     * Holds "" when no local office path was stored or set.
     */
    public String getOfficeLocation() {
        return this.officeLocation;
    }

    /**
     * Holds "" when no remote hostname was stored.
     */
    public String getOpenOfficeRemoteHost() {
        return this.hostname;
    }

    public String getOpenOfficeRemotePort() {
        return this.port;
    }

    @Override
    public void store() throws ServiceException {
        // The Vector indexes must match what load() reads: 0 user fonts, 1 local office, 2 remote
        // office, 3 managers.
        super.store();
        Vector<ConfigMap> settings = new Vector();
        settings.add(0, this.userFontConfigMap);
        settings.add(1, this.localOpenOfficeConfig);
        settings.add(2, this.remoteOpenOfficeConfig);
        // Refreshes every manager's stored form before the map is added, so the file reflects the
        // live registry.
        this.serializeServiceManagers();
        settings.add(3, this.pdfgServiceManagersConfig);
        serialize(settings, this.config_file);
    }

    /**
     * Adds one font file for the user and returns whether it was newly recorded. JPedal
     * registration and the call to Executive.initFonts happen even when the path was already
     * known.
     */
    public boolean registerFontFile(String fontFileName) {
        boolean registered = this._registerFontFile(fontFileName);
        JPedalFontRegistry.register(fontFileName);
        if (!Boolean.getBoolean("coldfusion.disableassemblerfonts")) {
            this.callAssemblerInitFonts();
        }

        return registered;
    }

    /**
     * Returns false only when FontFactory already knows the path and userFontConfigMap already
     * holds it. A system-known path missing from the user map is added without re-registering it
     * with FontFactory.
     */
    private boolean _registerFontFile(String fontFileName) {
        boolean register = true;
        int index;
        if (isFontPathRegistered(fontFileName)) {
            if (this.userFontConfigMap.containsValue(fontFileName)) {
                register = false;
            } else {
                this.userFontConfigMap.put(fontFileName, fontFileName);
            }
        } else {
            FontFactory.register(fontFileName);
            JPedalFontRegistry.register(fontFileName);
            this.userFontConfigMap.put(fontFileName, fontFileName);
        }

        if (register) {
            // A collection member such as "/f/a.ttc,1" records "/f/a.ttc"; a comma at index 0
            // keeps the whole string.
            index = fontFileName.indexOf(",");
            if (index > 0) {
                userFontDirs.add(fontFileName.substring(0, index));
            } else {
                userFontDirs.add(fontFileName);
            }
        }

        return register;
    }

    /**
     * Rescans the default system font directories for both registries without touching any config
     * map.
     */
    public void FontDiscovery() {
        FontFactory.registerDirectories();
        JPedalFontRegistry.registerDirectories();
    }

    /**
     * Registers every .ttf, .afm or .ttc file directly in dir, matched case-insensitively and
     * without descending into subdirectories. Returns true only when at least one file was newly
     * recorded; a missing or unreadable directory returns false.
     */
    public boolean registerFontDirectory(String dir) {
        boolean retval = false;
        int num = 0;

        try {
            File file = new File(dir);
            if (!file.exists() || !file.isDirectory()) {
                return retval;
            }

            String[] files = file.list();
            if (files == null) {
                return retval;
            }

            // Detaches this service as the listener while files are added one by one, then
            // reattaches it and calls setChanged once below.
            this.userFontConfigMap.setConfigMapListener(null);

            for (int k = 0; k < files.length; ++k) {
                try {
                    file = new File(dir, files[k]);
                    String name = file.getPath().toLowerCase();
                    if (name.endsWith(".ttf") || name.endsWith(".afm") || name.endsWith(".ttc")) {
                        if (this._registerFontFile(file.getPath())) {
                            ++num;
                        }
                    }
                } catch (RuntimeException re) {
                    CFLogs.SERVER_LOG.applog("information", "DocumentService", "", re);
                } catch (Exception e) {
                }
            }

            this.userFontConfigMap.setConfigMapListener(this);
            this.userFontConfigMap.setChanged();
            // The directory is recorded for Executive.initFonts and JPedal even when none of its
            // files were new.
            userFontDirs.add(dir);
            JPedalFontRegistry.registerDirectory(dir);
            if (!Boolean.getBoolean("coldfusion.disableassemblerfonts")) {
                this.callAssemblerInitFonts();
            }
        } catch (Exception e) {
        }

        if (num > 0) {
            retval = true;
        }

        return retval;
    }

    /**
     * Blocks until background initialization finishes, then returns BrowserFontProvider's
     * families.
     */
    public Map getAvailableFontFamiles() {
        this.waitForInitialization();
        return BrowserFontProvider.getAvailableFontFamilies();
    }

    @Override
    public Object getAssemblerFontSet() {
        this.waitForInitialization();
        // A PDFFontSetManager is constructed before the font set is fetched, and the instance
        // itself is not kept.
        new PDFFontSetManager();
        return FontSetBuilder.getPdfFontSet();
    }

    /**
     * Blocks the caller until initializeDocumentService has set initialized. If interrupted, it
     * restores the interrupt flag and returns, possibly before initialization is done.
     */
    private void waitForInitialization() {
        if (!this.initialized) {
            synchronized (this) {
                // Rechecks under the lock because initialization may have finished between the
                // first check and acquiring the monitor.
                if (this.initialized) {
                    return;
                }

                try {
                    this.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

        }
    }

    /**
     * Rebuilds fontConfigMap as family name → face name → detail map with fonttype, location,
     * description and psname. It returns that same shared map.
     */
    private Map TransferSettingToConfigMap() {
        this.fontConfigMap.clear();
        Map FontMap = FontFactory.getFontFaces();
        Map FontProp = FontFactory.getFontProperties();

        Iterator it = FontMap.keySet().iterator();
        while (it.hasNext()) {
            String fontFamilyName = (String) it.next();
            List list = (List) FontMap.get(fontFamilyName);
            Iterator is = list.iterator();
            Map FontFaceMap = new FastHashtable();

            String fontFaceName;
            while (is.hasNext()) {
                String fontface = (String) is.next();
                StringBuffer fontfaceBuffer = new StringBuffer();

                // Strip the non-character markers from the face name
                char c;
                for (int i = 0; i < fontface.length(); ++i) {
                    c = fontface.charAt(i);
                    if (c != '\uffff' && c != '\ufffe') {
                        fontfaceBuffer.append(c);
                    }
                }

                fontFaceName = fontfaceBuffer.toString();
                Map FontFaceDetail = new FastHashtable();
                FontFaceMap.put(fontFaceName, FontFaceDetail);
                // The path lookup uses the lowercased original face name, before the marker
                // characters were stripped.
                String fontPath = (String) FontProp.get(fontface.toLowerCase());
                // A face whose stored "path" equals its own name has no file behind it, so it is
                // typed as built-in and no directory is recorded.
                if (fontPath.equalsIgnoreCase(fontface)) {
                    FontFaceDetail.put("fonttype", "adobe-built-in");
                } else {
                    // 46 is the code of '.', so the extension runs from the last dot. startsWith
                    // lets "/f/a.ttc,1" give ".ttc,1" and still map to truetype-collection.
                    String fontExtension = fontPath.substring(fontPath.lastIndexOf(46)).toLowerCase();
                    if (fontExtension.startsWith(".otf")) {
                        FontFaceDetail.put("fonttype", "opentype");
                    } else if (fontExtension.startsWith(".ttf")) {
                        FontFaceDetail.put("fonttype", "truetype");
                    } else if (fontExtension.startsWith(".ttc")) {
                        FontFaceDetail.put("fonttype", "truetype-collection");
                    } else if (fontExtension.startsWith(".afm")) {
                        FontFaceDetail.put("fonttype", "adobe-type-manager");
                    } else if (fontExtension.startsWith(".pfm")) {
                        FontFaceDetail.put("fonttype", "adobe-type-manager");
                    } else {
                        FontFaceDetail.put("fonttype", "unknown");
                    }

                    // Records the font file, minus any ",n" suffix, among the system font paths
                    // handed to Executive.initFonts.
                    int index = fontPath.indexOf(",");
                    if (index > 0) {
                        systemFontDirs.add(fontPath.substring(0, index));
                    } else {
                        systemFontDirs.add(fontPath);
                    }
                }

                FontFaceDetail.put("location", fontPath);
                FontFaceDetail.put("description", fontFaceName);

                String psName;
                try {
                    // The first element returned by getAllFontNames is the PostScript name; any
                    // failure leaves psname as "".
                    Object[] allNames = BaseFont.getAllFontNames(fontPath, "Cp1252", (byte[]) null);
                    psName = (String) allNames[0];
                } catch (Exception e) {
                    psName = "";
                }

                FontFaceDetail.put("psname", psName);
            }

            StringBuffer fontFamilyBuffer = new StringBuffer();

            // The family name is stripped of the same two marker characters as the faces before it
            // becomes the key.
            for (int i = 0; i < fontFamilyName.length(); ++i) {
                char c = fontFamilyName.charAt(i);
                if (c != '\uffff' && c != '\ufffe') {
                    fontFamilyBuffer.append(c);
                }
            }

            fontFamilyName = fontFamilyBuffer.toString();
            this.fontConfigMap.put(fontFamilyName, FontFaceMap);
        }

        return this.fontConfigMap;
    }

    /**
     * Waits for initialization, then returns FontFactory's property map of registered fonts and
     * their paths.
     */
    public Map getAvailableFontsForPDF() {
        this.waitForInitialization();
        return FontFactory.getFontProperties();
    }

    /**
     * Returns exactly the same map as getAvailableFontsForPDF after the same wait.
     */
    public Map getAvailableFontsForJDK() {
        this.waitForInitialization();
        return FontFactory.getFontProperties();
    }

    /**
     * Does not wait for initialization, so before the background thread finishes this map may
     * still be empty.
     */
    public Map getConfigMap() {
        return this.fontConfigMap;
    }

    /**
     * Returns the live user font map that store() persists at index 0.
     */
    public Map getUserConfigMap() {
        return this.userFontConfigMap;
    }

    /**
     * Stored entries can be directories, whole font files, or collection members with a ",n"
     * suffix; a member path is not a directory and takes the file branch. A RuntimeException logs
     * the error and removes that entry from the map.
     */
    private void registerUserFonts() {
        Enumeration keysEnum = this.userFontConfigMap.keys();

        while (keysEnum.hasMoreElements()) {
            Object key = keysEnum.nextElement();
            String path = (String) this.userFontConfigMap.get(key);
            File file = new File(path);

            try {
                if (file.isDirectory()) {
                    FontFactory.registerDirectory(path);
                    JPedalFontRegistry.registerDirectory(path);
                    userFontDirs.add(path);
                } else {
                    FontFactory.register(path);
                    JPedalFontRegistry.register(path);
                    int index = path.indexOf(",");
                    if (index > 0) {
                        userFontDirs.add(path.substring(0, index));
                    } else {
                        userFontDirs.add(path);
                    }
                }
            } catch (RuntimeException e) {
                CFLogs.SERVER_LOG.applog("information", "DocumentService", "", e);
                this.userFontConfigMap.remove(key);
            }
        }

    }

    /**
     * Compares canonical paths so "/f/x/../a.ttf" matches a stored "/f/a.ttf". Stored entries
     * whose files do not exist or cannot be resolved are skipped, and an input that cannot be
     * resolved throws InvalidPathException.
     */
    public boolean isFontPathRegisteredAsUserFont(String path) {
        this.waitForInitialization();
        boolean retval = false;

        try {
            File inputfile = new File(path);
            path = inputfile.getCanonicalPath();

            Enumeration fontenum = this.userFontConfigMap.elements();
            while (fontenum.hasMoreElements()) {
                String userPath = (String) fontenum.nextElement();
                File fileToCompare = new File(userPath);
                if (!fileToCompare.exists()) {
                    continue;
                }

                try {
                    String canonPath = fileToCompare.getCanonicalPath();
                    if (path.equals(canonPath)) {
                        retval = true;
                        return retval;
                    }
                } catch (IOException e) {
                }
            }

            return retval;
        } catch (IOException ioe) {
            throw new InvalidPathException("isFontPathRegisteredAsUserFont", path);
        }
    }

    /**
     * First compares the path case-insensitively against every FontFactory path with any ",n"
     * suffix trimmed, so "C:\Fonts\A.TTF" matches "c:\fonts\a.ttf". Only if that fails does it
     * compare canonical paths of existing files.
     */
    public boolean isFontPathRegistered(String path) {
        this.waitForInitialization();
        boolean retval = false;
        Map map = FontFactory.getFontProperties();

        Iterator it;
        Map.Entry entry;
        String fontPath;
        it = map.entrySet().iterator();
        while (it.hasNext()) {
            entry = (Map.Entry) it.next();
            fontPath = (String) entry.getValue();
            int index = fontPath.indexOf(",");
            if (index > 0) {
                fontPath = fontPath.substring(0, index);
            }

            if (path.equalsIgnoreCase(fontPath)) {
                retval = true;
                break;
            }
        }

        try {
            if (!retval) {
                // Fall back to comparing canonical paths
                File inputfile = new File(path);
                path = inputfile.getCanonicalPath();

                it = map.entrySet().iterator();
                while (it.hasNext()) {
                    entry = (Map.Entry) it.next();
                    fontPath = (String) entry.getValue();
                    int index = fontPath.indexOf(",");
                    if (index > 0) {
                        fontPath = fontPath.substring(0, index);
                    }

                    File fileToCompare = new File(fontPath);
                    if (fileToCompare.exists() && path.equals(fileToCompare.getCanonicalPath())) {
                        retval = true;
                        return retval;
                    }
                }

                return retval;
            }

            return retval;
        } catch (IOException e) {
            // An IOException from canonicalizing either path is rethrown wrapped in
            // ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

    /**
     * Describes a single font file in the same family → face → detail shape used by fontConfigMap.
     * A plain .ttc file is expanded member by member, and any other extension yields an empty map.
     */
    public Map getFontInfoFromFile(String path) {
        FastHashtable FontFamilyMap = new FastHashtable();

        try {
            // Handles a .ttf file or a collection member such as "a.ttc,2"; the indexOf test needs
            // ".ttc," after the first character.
            if (path.toLowerCase().endsWith(".ttf") || path.toLowerCase().indexOf(".ttc,") > 0) {
                Object[] allNames = BaseFont.getAllFontNames(path, "Cp1252", (byte[]) null);
                String fullName = null;
                String familyName = null;
                // Each name row keeps its language field at index 2 and the name at index 3; a row
                // with language "0" is preferred, and a row with "1033" is the fallback.
                String[][] names = (String[][]) allNames[2];

                int i;
                for (i = 0; i < names.length; ++i) {
                    if ("0".equals(names[i][2])) {
                        fullName = names[i][3];
                        break;
                    }
                }

                // When no legal full name is found, both full and family names become "Information
                // not available".
                if (!FontFactory.isFontNameLegal(fullName)) {
                    for (i = 0; i < names.length; ++i) {
                        if ("1033".equals(names[i][2])) {
                            fullName = names[i][3];
                            break;
                        }
                    }
                }

                if (FontFactory.isFontNameLegal(fullName)) {
                    names = (String[][]) allNames[1];

                    for (i = 0; i < names.length; ++i) {
                        if ("0".equals(names[i][2])) {
                            familyName = names[i][3];
                            break;
                        }
                    }

                    if (!FontFactory.isFontNameLegal(familyName)) {
                        for (i = 0; i < names.length; ++i) {
                            if ("1033".equals(names[i][2])) {
                                familyName = names[i][3];
                                break;
                            }
                        }
                    }

                    if (!FontFactory.isFontNameLegal(familyName)) {
                        familyName = "Information not available";
                    }
                } else {
                    fullName = "Information not available";
                    familyName = "Information not available";
                }

                FastHashtable fontFaceMap = new FastHashtable();
                FastHashtable fontDetailMap = new FastHashtable();
                fontDetailMap.put("description", fullName);
                fontDetailMap.put("fonttype", "TRUETYPE");
                fontDetailMap.put("location", path);
                fontDetailMap.put("psname", allNames[0]);
                fontFaceMap.put(fullName, fontDetailMap);
                FontFamilyMap.put(familyName, fontFaceMap);
                return FontFamilyMap;
            }

            FastHashtable fontDetailMap;
            FastHashtable fontFaceMap;
            // A plain .ttc file recurses once per member with "path,i", which the branch above
            // handles. putAll lets a later member with the same family name replace an earlier
            // one.
            if (path.toLowerCase().endsWith(".ttc")) {
                String[] names = BaseFont.enumerateTTCNames(path);

                for (int i = 0; i < names.length; ++i) {
                    Map m = this.getFontInfoFromFile(path + "," + i);
                    FontFamilyMap.putAll(m);
                }
            } else if (path.toLowerCase().endsWith(".afm")) {
                // An .afm font uses the name in its first full-name row as both description and
                // location.
                BaseFont bf = BaseFont.createFont(path, "Cp1252", false);
                fontFaceMap = new FastHashtable();
                fontDetailMap = new FastHashtable();
                fontDetailMap.put("description", bf.getFullFontName()[0][3]);
                fontDetailMap.put("fonttype", "adobe-built-in");
                fontDetailMap.put("location", bf.getFullFontName()[0][3]);
                fontDetailMap.put("psname", bf.getPostscriptFontName());
                fontFaceMap.put(bf.getFullFontName()[0][3], fontDetailMap);
                FontFamilyMap.put(bf.getFamilyFontName()[0][3], fontFaceMap);
            }
        } catch (DocumentException de) {
            CFLogs.SERVER_LOG.applog("information", "DocumentService", "", de);
            throw new ExceptionConverter(de);
        } catch (IOException ioe) {
            CFLogs.SERVER_LOG.applog("information", "DocumentService", "", ioe);
        }

        return FontFamilyMap;
    }

    @Override
    public void waitForFontInitialization() {
        this.waitForInitialization();
    }

    /**
     * Returns false for every font name.
     */
    public boolean isCommonFont(String fontname) {
        return false;
    }

    /**
     * Returns the shared static table itself, so any change is seen by every instance.
     */
    public Properties getAwtFontMapper() {
        return awtfontmapper;
    }

    public Properties getAwtFontMapperBak() {
        return awtfontmapperbak;
    }

    public File getWmimagefile() {
        return this.wmimagefile;
    }

    /**
     * Returns null unless the file exists and its checksum equals the fixed constant, the same
     * test getWmimage applies.
     */
    public File getWmimageFileWithChecksum() {
        return this.wmimagefile != null && this.wmimagefile.isFile() ? (Utils.getFileCheckSum(this.wmimagefile) != 1800847989L ? null : this.wmimagefile) : null;
    }

    public Image getWmimage() {
        if (this.wmimagefile != null && this.wmimagefile.isFile()) {
            // Only the unmodified watermark image is accepted
            if (Utils.getFileCheckSum(this.wmimagefile) != 1800847989L) {
                return null;
            }
            try {
                // Toolkit.createImage may return before the image data is loaded; only a malformed
                // file URL yields null here.
                Image image = Toolkit.getDefaultToolkit().createImage(this.wmimagefile.toURL());
                return image;
            } catch (MalformedURLException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * With bUseLocale and language "de", <root>/lib/cffont.properties.de is returned if it exists,
     * else <root>/lib/cffont.properties. Neither path is checked when bUseLocale is false.
     */
    private File getFontPropertiesFile(String _rootdir, boolean bUseLocale) {
        String lang = Locale.getDefault().getLanguage();
        String propertyfilepath = _rootdir + File.separator + "lib" + File.separator + "cffont.properties";
        String filename = propertyfilepath + "." + lang;
        if (bUseLocale) {
            File fontproperties = new File(filename);
            if (!fontproperties.exists()) {
                fontproperties = new File(propertyfilepath);
            }

            return fontproperties;
        } else {
            File fontproperties = new File(propertyfilepath);
            return fontproperties;
        }
    }

    /**
     * Searches the JRE lib directory for font.properties variants, from the most specific language
     * pattern to the least. Within each language pattern it tries the OS name plus version, the OS
     * name, and the version alone, then the bare language suffix, and returns the first file that
     * exists.
     */
    private File getFontPropertiesFile() {
        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        // An InputStreamReader over an empty stream reports the platform default encoding name.
        String defaultEncoding = (new InputStreamReader(new ByteArrayInputStream(new byte[0]))).getEncoding();
        String OS = System.getProperty("os.name");
        String version = System.getProperty("os.version");
        String javahome = System.getProperty("java.home");
        String propertyfilepath = javahome + File.separator + "lib" + File.separator + "font.properties";
        File fontproperties = null;
        // Language patterns run from lang_country_encoding down to "", for example en_US_Cp1252,
        // en_US, en_Cp1252, en, Cp1252.
        String[] pattern1 = new String[]{lang + "_" + country + "_" + defaultEncoding, lang + "_" + country, lang + "_" + defaultEncoding, lang, defaultEncoding, ""};
        String[] pattern2 = new String[]{OS + version, OS, version, ""};
        boolean bFound = false;

        for (int i = 0; i < pattern1.length; ++i) {
            // Reaching the empty pattern means no variant was found, so the plain font.properties
            // is returned without an existence check.
            if (pattern1[i].equals("")) {
                fontproperties = new File(propertyfilepath);
                break;
            }

            for (int j = 0; j < pattern2.length; ++j) {
                if (!pattern2[j].equals("")) {
                    String filename = propertyfilepath + "." + pattern1[i] + "." + pattern2[j];
                    fontproperties = new File(filename);
                    if (fontproperties.exists()) {
                        bFound = true;
                        break;
                    }
                } else {
                    String filename = propertyfilepath + "." + pattern1[i];
                    fontproperties = new File(filename);
                    if (fontproperties.exists()) {
                        bFound = true;
                        break;
                    }
                }
            }

            if (bFound) {
                return fontproperties;
            }
        }

        return fontproperties;
    }

    /**
     * Updates both the field and the stored map so store() persists the new path.
     */
    public void setOfficeLocation(String path) {
        this.officeLocation = path;
        this.localOpenOfficeConfig.put("path", path);
    }

    /**
     * Updates the fields and the stored remote map together; store() writes the map.
     */
    public void setOpenOfficeRemoteConfig(String hostname, String port) {
        this.hostname = hostname;
        this.port = port;
        this.remoteOpenOfficeConfig.put("hostname", hostname);
        this.remoteOpenOfficeConfig.put("port", port);
    }

    @Override
    public int getPresentationExpiryTime() {
        return this.expiryTime;
    }

    /**
     * No range check is applied, and the value lives only in memory.
     */
    public void setPresentationExpiryTime(int expiryTime) {
        this.expiryTime = expiryTime;
    }

    @Override
    public void mapModified(ConfigMap map, Object key, Object value) {
        // Lets the base service handle the change, then rebuilds BrowserFontProvider's font
        // families so font lists reflect it.
        super.mapModified(map, key, value);
        BrowserFontProvider.initializeFontFamilies();
    }

    @Override
    public void mapModified(ConfigMap map, Object key) {
        super.mapModified(map, key);
        BrowserFontProvider.initializeFontFamilies();
    }

    @Override
    public void mapModified() {
        super.mapModified();
        BrowserFontProvider.initializeFontFamilies();
    }

    /**
     * Removes paths that no longer exist from the static userFontDirs, then passes copies of both
     * directory sets to Executive.initFonts with a null second list.
     */
    private void callAssemblerInitFonts() {
        Iterator iter = userFontDirs.iterator();

        while (iter.hasNext()) {
            String path = (String) iter.next();
            File file = new File(path);
            if (!file.exists()) {
                iter.remove();
            }
        }

        Executive.initFonts(new LinkedList(userFontDirs), (List) null, new LinkedList(systemFontDirs));
    }

    /**
     * Carries the refused action, "remove" by default or "add" when thrown from addServiceManager.
     */
    public static class LocalServiceManagerException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String action = "remove";

        public LocalServiceManagerException() {
        }

        public LocalServiceManagerException(String action) {
            this.action = action;
        }
    }

    /**
     * Carries the requested manager name, which may be null or empty when the caller passed such a
     * name.
     */
    public static class NoSuchServiceManagerException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String name = "";

        public NoSuchServiceManagerException() {
        }

        public NoSuchServiceManagerException(String name) {
            this.name = name;
        }
    }

    /**
     * Carries the hostname rejected when editing a local manager.
     */
    public static class InvalidLocalServiceManagerAddressException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String hostname;

        public InvalidLocalServiceManagerAddressException(String hostname) {
            this.hostname = hostname;
        }
    }

    /**
     * Thrown by enableServiceManager under a standard license while some manager is already
     * enabled.
     */
    public static class LicenseRestrictionServiceManagerException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Thrown by addServiceManager for a duplicate name; the host field stays "" because no
     * constructor sets it.
     */
    public static class ServiceManagerExistsException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String host = "";
    }
}

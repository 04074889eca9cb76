/*
 * Runs the WebSocket service: it loads its settings from a serialized config file into a ConfigMap
 * and exposes each one through getters and setters that update a field and the map together. It
 * starts a WebSocketEngine and, where allowed, cluster support. load must run before start or any
 * setter, because it creates the map and sets the flags that start reads. As an application event
 * listener it sets up the channels an application declares and clears them when the application
 * stops. As a PasswordUtils observer it tracks the encryption seed and re-encrypts the stored
 * keystore password when the seed changes.
 */
package coldfusion.tagext.net.websocket;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.ApplicationEventListener;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.EventListeners;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.ConfigMap;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.WebSocketService;
import coldfusion.tagext.net.websocket.messaging.ChannelConstants;
import coldfusion.tagext.net.websocket.messaging.ChannelManager;
import coldfusion.tagext.net.websocket.server.WebSocketEngine;
import coldfusion.tagext.net.websocket.server.cluster.WebSocketClusterManager;
import coldfusion.util.PasswordUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.servlet.ServletContext;

public class WebSocketServiceImpl extends ServiceBase implements WebSocketService, ApplicationEventListener, Observer {
    /**
     * Shared empty argument array, passed when a channel listener's init method is invoked.
     */
    private static final Object[] noArgs = new Object[0];
    /**
     * This field is static, so every instance shares the servlet context set by the most recent
     * call to start.
     */
    private static ServletContext mServletContext;

    private File configFile;

    /**
     * Defaults that load applies when the matching key is missing from the config map.
     */
    private final int DEFAULT_PORT = 8575;
    private final int DEFAULT_MULTICAST_PORT = 45566;
    private final int DEFAULT_SSL_PORT = 8543;
    private final int DEFAULT_MAX_FRAME_SIZE = 1024;
    private final int DEFAULT_SOCKET_TIME_OUT = 300;
    private final String FLASH_POLICY_PORT = "flashPolicyPort";
    private final String CLUSTERED = "clustered";
    private final String START_LISTENER_NORMAL_PORT = "startListenerOnNormalPort";
    private final String SSL_ENABLED = "sslEnabled";
    private final String SSL_PORT = "sslport";
    private final String KEY_STORE_LOCATION = "keystoreLocation";
    private final String KEY_STORE_PASSWORD = "keystorePassword";

    /**
     * In-memory copy of the config file. Setters write here and store serializes it back, so a
     * change reaches the file only after store is called.
     */
    protected ConfigMap websocket_settings;

    private WebSocketEngine webSocketEngine;

    private int port;

    private int multicastPort;
    private int flashPort;
    private int socketTimeOut;
    private int maxFrameSize;
    private boolean flashFallBackEnabled = true;
    private boolean loggingEnabled = false;
    private boolean isEnabled = true;
    private boolean clustered = false;
    private boolean normalPortListenerEnabled = true;
    /**
     * The constructor clears this when the cluster feature probe fails; together with clustered,
     * it decides whether start sets up the cluster.
     */
    private boolean isEnterpriseEdition = true;
    private boolean sslEnabled = false;
    private int sslPort = 8443;
    private String keyStoreLocation = null;
    private String keyStorePassword = null;
    /**
     * Keystore password in its stored, encrypted form, kept so it can be re-encrypted when the
     * seed changes.
     */
    private String encryptedKeyStorePassword = null;
    /**
     * Latest non-empty seed received from PasswordUtils; encryptPassword and decryptPassword use
     * it.
     */
    private String seed;
    private final String START_LISTENER_PROXY_CONNECT_PORT = "enableWebsocketOverProxyPort";
    private boolean isProxyEnabled;

    /**
     * Registers the config file for watching and asks the feature router for websocket clustering.
     * Any exception from that check marks this as a non-enterprise edition, which later keeps
     * start from setting up the cluster.
     */
    public WebSocketServiceImpl(File configFile) {
        this.configFile = configFile;
        setEnableWatch(true);
        setWatchFile(configFile);
        try {
            FeatureRouter.getInstance().allowFeature(EFRConstants.websocket_cluster.intValue(), null);
        } catch (Exception e) {
            isEnterpriseEdition = false;
        }
    }

    public void start(ServletContext context) throws ServiceException {
        super.start();
        mServletContext = context;
        // The engine is created even when the service is disabled, so stop and
        // isWebSocketServerRunning have an object to call once start has run.
        webSocketEngine = new WebSocketEngine();
        // The service listens for application events and starts the engine only when it is
        // enabled.
        if (isEnabled) {
            EventListeners.addApplicationEventListener(this);
            webSocketEngine.start(this);
        }
        // Cluster setup needs both the clustered setting and a successful feature check in the
        // constructor. A failure is printed and logged but does not stop the service from
        // starting.
        if (clustered && isEnterpriseEdition) {
            try {
                WebSocketClusterManager clusterManager = WebSocketClusterManager.getInstance();
                clusterManager.initializeClusterSetting(this);
            } catch (Exception e) {
                e.printStackTrace();
                CFLogs.SERVER_LOG.info("Cluster initialization for WebSocket failed. Verify assigned multicast port " + multicastPort + " is not in use.");
            }
        }
    }

    /** Stops the websocket server. */
    @Override
    public void stop() throws ServiceException {
        // The null check covers a service whose start never ran, which leaves the engine unset.
        if (webSocketEngine != null)
            webSocketEngine.stop();
        super.stop();
    }

    @Override
    public void store() throws ServiceException {
        // Writes the whole settings map, including any defaults that load added.
        serialize(websocket_settings, configFile);
    }

    @Override
    public void load() throws ServiceException {
        try {
            // The observer is registered before the map is read. The keystore password further
            // down is decrypted with the seed field as it stands at that point.
            PasswordUtils.getInstance().addObserver(this);
            websocket_settings = (ConfigMap) deserialize(configFile);
            websocket_settings.init(this, "configuration");
            websocket_settings.setConfigMapListener(this);
            Boolean normalportEnalbed = (Boolean) websocket_settings.get(START_LISTENER_NORMAL_PORT);
            if (normalportEnalbed != null) {
                normalPortListenerEnabled = normalportEnalbed.booleanValue();
            } else {
                // Each missing key is added back with its default so that store writes a complete
                // file.
                websocket_settings.put(START_LISTENER_NORMAL_PORT, new Boolean(true));
            }
            // Ports are kept as strings in the map and parsed here. For example, a stored "9000"
            // gives port 9000, while a missing key gives 8575 and writes "8575" back.
            String portvalue = (String) websocket_settings.get("port");
            if (portvalue != null) {
                port = Integer.parseInt(portvalue);
            } else {
                port = DEFAULT_PORT;
                websocket_settings.put("port", DEFAULT_PORT + "");
            }
            String flashPortvalue = (String) websocket_settings.get(FLASH_POLICY_PORT);
            if (flashPortvalue != null) {
                flashPort = Integer.parseInt(flashPortvalue);
            } else {
                websocket_settings.put(FLASH_POLICY_PORT, "1243");
            }
            // Timeout and frame size are stored as numbers rather than strings, so they are read
            // through Number.
            Number timeout = (Number) websocket_settings.get("socketTimeout");
            if (timeout != null) {
                socketTimeOut = timeout.intValue();
            } else {
                socketTimeOut = DEFAULT_SOCKET_TIME_OUT;
                websocket_settings.put("socketTimeout", new Integer(DEFAULT_SOCKET_TIME_OUT));
            }
            Number frameSize = (Number) websocket_settings.get("maxFrameSize");
            if (frameSize != null) {
                maxFrameSize = frameSize.intValue();
            } else {
                maxFrameSize = DEFAULT_MAX_FRAME_SIZE;
                websocket_settings.put("maxFrameSize", new Integer(DEFAULT_MAX_FRAME_SIZE));
            }
            Boolean flashFallback = (Boolean) websocket_settings.get("flashFallBack");
            if (flashFallback != null) {
                flashFallBackEnabled = flashFallback.booleanValue();
            } else {
                websocket_settings.put("flashFallBack", new Boolean(true));
            }
            Boolean websocketStart = (Boolean) websocket_settings.get("startWebSocketService");
            if (websocketStart != null) {
                isEnabled = websocketStart.booleanValue();
            } else {
                websocket_settings.put("startWebSocketService", new Boolean(true));
            }

            // Only the value "debug", in any letter case, turns logging on; any other value, or
            // none, switches off both websocket loggers.
            String logLevel = (String) websocket_settings.get("logging");
            if (logLevel != null && logLevel.equalsIgnoreCase("debug")) {
                loggingEnabled = true;
            } else {
                Logger logger = ServiceFactory.getLoggingService().getLogger("coldfusion.websocket");
                logger.setLoggingEnabled(false);
                logger = ServiceFactory.getLoggingService().getLogger("coldfusion.websocketproxy");
                logger.setLoggingEnabled(false);

            }
            String multicastPortvalue = (String) websocket_settings.get("multicastPort");
            if (multicastPortvalue != null) {
                multicastPort = Integer.parseInt(multicastPortvalue);
            } else {
                multicastPort = DEFAULT_MULTICAST_PORT;
                websocket_settings.put("multicastPort", DEFAULT_MULTICAST_PORT + "");
            }
            Boolean clusteredVal = (Boolean) websocket_settings.get(CLUSTERED);
            if (clusteredVal != null) {
                clustered = clusteredVal.booleanValue();
            } else {
                websocket_settings.put(CLUSTERED, new Boolean(false));
            }
            Boolean sslEnableStr = (Boolean) websocket_settings.get(SSL_ENABLED);
            if (sslEnableStr != null) {
                sslEnabled = sslEnableStr.booleanValue();
            } else {
                websocket_settings.put(SSL_ENABLED, new Boolean(false));
            }
            String sslPortvalue = (String) websocket_settings.get(SSL_PORT);
            if (sslPortvalue != null) {
                sslPort = Integer.parseInt(sslPortvalue);
            } else {
                sslPort = DEFAULT_SSL_PORT;
                websocket_settings.put(SSL_PORT, DEFAULT_SSL_PORT + "");
            }
            String keyStoreLocStr = (String) websocket_settings.get(KEY_STORE_LOCATION);
            if (keyStoreLocStr != null) {
                keyStoreLocation = keyStoreLocStr;
            } else {
                websocket_settings.put(KEY_STORE_LOCATION, "");
            }
            // The map holds only the encrypted password. The plain form is decrypted into memory,
            // and both forms are kept.
            String keyStorePasswordStr = (String) websocket_settings.get(KEY_STORE_PASSWORD);
            if (keyStorePasswordStr != null) {
                encryptedKeyStorePassword = keyStorePasswordStr;
                keyStorePassword = decryptPassword(keyStorePasswordStr);
            } else {
                websocket_settings.put(KEY_STORE_PASSWORD, "");
            }

            Boolean wsProxyEnabled = (Boolean) websocket_settings.get(START_LISTENER_PROXY_CONNECT_PORT);
            if (wsProxyEnabled != null) {
                isProxyEnabled = wsProxyEnabled.booleanValue();
            } else {
                // Proxy listening defaults to true when the key is missing, and load does not
                // write that default into the map.
                isProxyEnabled = true;
            }
        } catch (Exception ex) {
            // Every failure in load is wrapped here, such as a NumberFormatException from a
            // non-numeric port string or a ClassCastException when a value has an unexpected type.
            throw new ServiceException(ex);
        }
    }

    /**
     * Needs start to have run first, because the engine is created there.
     */
    public boolean isWebSocketServerRunning() {
        return webSocketEngine.isRunning();
    }

    @Override
    public boolean isWebSocketServiceEnabled() {
        return isEnabled;
    }

    @Override
    public boolean isNormalPortListenerEnabled() {
        return normalPortListenerEnabled;
    }

    /**
     * This setter and those below update the field and the map together. They need load to have
     * run, since websocket_settings is created there, and a change reaches the file only when
     * store runs.
     */
    @Override
    public void setNormalPortListenerEnabled(boolean normalPortListenerEnabled) {
        this.normalPortListenerEnabled = normalPortListenerEnabled;
        if (normalPortListenerEnabled) {
            websocket_settings.put(START_LISTENER_NORMAL_PORT, new Boolean(true));
        } else {
            websocket_settings.put(START_LISTENER_NORMAL_PORT, new Boolean(false));
        }
    }

    @Override
    public boolean isClusterEnabled() {
        return clustered;
    }

    /**
     * True only when clustering is configured and the feature check in the constructor succeeded.
     */
    public boolean isEnterpriseClusterEnabled() {
        return clustered && isEnterpriseEdition;
    }

    @Override
    public void setClusterEnabled(boolean clustered) {
        this.clustered = clustered;
        if (clustered) {
            websocket_settings.put(CLUSTERED, new Boolean(true));
        } else {
            websocket_settings.put(CLUSTERED, new Boolean(false));
        }
    }

    @Override
    public void setWebSocketServiceEnabled(boolean enableWebSocket) {
        if (enableWebSocket) {
            websocket_settings.put("startWebSocketService", new Boolean(true));
        } else {
            websocket_settings.put("startWebSocketService", new Boolean(false));
        }
        isEnabled = enableWebSocket;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public int getMulticastPort() {
        return multicastPort;
    }

    @Override
    public int getFlashPolicyPort() {
        return flashPort;
    }

    @Override
    public int getSocketTimeOut() {
        return socketTimeOut;
    }

    @Override
    public int getMaxFrameSize() {
        return maxFrameSize;
    }

    public ServletContext getServletContext() {
        return mServletContext;
    }

    public void setFlashPolicyPort(int flashPort) {
        this.flashPort = flashPort;
        // Ports are written back as strings to match how load parses them.
        websocket_settings.put(FLASH_POLICY_PORT, flashPort + "");
    }

    @Override
    public void setPort(int port) {
        this.port = port;
        websocket_settings.put("port", port + "");
    }

    @Override
    public void setMulticastPort(int multicastPort) {
        this.multicastPort = multicastPort;
        websocket_settings.put("multicastPort", multicastPort + "");
    }

    public boolean isFlashFallBackEnabled() {
        return flashFallBackEnabled;
    }

    public void setFlashFallBackEnabled(boolean flashFallBack) {
        if (flashFallBack) {
            websocket_settings.put("flashFallBack", new Boolean(true));
        } else {
            websocket_settings.put("flashFallBack", new Boolean(false));
        }
        flashFallBackEnabled = flashFallBack;
    }

    @Override
    public void setSocketTimeOut(int socketTimeOut) {
        this.socketTimeOut = socketTimeOut;
        // Stored as an Integer, matching the Number that load reads.
        websocket_settings.put("socketTimeout", new Integer(socketTimeOut));
    }

    @Override
    public void setMaxFrameSize(int maxFrameSize) {
        this.maxFrameSize = maxFrameSize;
        websocket_settings.put("maxFrameSize", new Integer(maxFrameSize));
    }

    @Override
    public boolean isSSLEnabled() {
        return sslEnabled;
    }

    @Override
    public void setSSLEnabled(boolean sslEnabled) {
        websocket_settings.put(SSL_ENABLED, new Boolean(sslEnabled));
        this.sslEnabled = sslEnabled;
    }

    @Override
    public int getSSLPort() {
        return sslPort;
    }

    @Override
    public void setSSLPort(int sslPort) {
        websocket_settings.put(SSL_PORT, sslPort + "");
        this.sslPort = sslPort;
    }

    @Override
    public String getKeyStorePath() {
        return keyStoreLocation;
    }

    public void setKeyStorePath(String keyStorePath) {
        websocket_settings.put(KEY_STORE_LOCATION, keyStorePath);
        keyStoreLocation = keyStorePath;
    }

    @Override
    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public boolean isProxyEnabled() {
        return isProxyEnabled;
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        isProxyEnabled = proxyEnabled;
        websocket_settings.put(START_LISTENER_PROXY_CONNECT_PORT, Boolean.valueOf(proxyEnabled));
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    /**
     * Stores the raw value, null included. As in load, only "debug" turns logging on, and anything
     * else switches off both loggers.
     */
    public void setLoggingEnabled(String loggingEnabled) {
        websocket_settings.put("logging", loggingEnabled);
        if (loggingEnabled != null && loggingEnabled.equalsIgnoreCase("debug")) {
            this.loggingEnabled = true;
        } else {
            Logger logger = ServiceFactory.getLoggingService().getLogger("coldfusion.websocket");
            logger.setLoggingEnabled(false);
            logger = ServiceFactory.getLoggingService().getLogger("coldfusion.websocketproxy");
            logger.setLoggingEnabled(false);
        }
    }

    /**
     * Keeps the plain password in memory and stores only the encrypted form.
     * encryptedKeyStorePassword is updated here as well.
     */
    public void setKeyStorePassword(String password) {
        // Encryption uses the current seed, so a later seed change re-encrypts this value through
        // update.
        keyStorePassword = password;
        String encryptedPassword = encryptPassword(password);
        encryptedKeyStorePassword = encryptedPassword;
        setEncryptedKeyStorePassword(encryptedPassword);
    }

    /**
     * Puts the value into the map as given, so callers must pass a string that is already
     * encrypted.
     */
    public void setEncryptedKeyStorePassword(String password) {
        websocket_settings.put(KEY_STORE_PASSWORD, password);
    }

    public void beforeApplicationStart(ApplicationScope appScope) {
        initializeWebSocketChannels(appScope);
    }

    /**
     * Reads the application's wschannels setting, a list of maps with name and cfclistener
     * entries. For each entry it resolves the listener component, calls its init method and
     * registers the channel with the application's ChannelManager. A missing or empty list does
     * nothing.
     */
    private void initializeWebSocketChannels(ApplicationScope appScope) {
        List lChannelList = (List) appScope.getApplicationSettingsMap().get("wschannels");
        if (lChannelList == null || lChannelList.size() == 0)
            return;

        // The current page path is saved so the finally block can restore it after it has been
        // pointed at the application for component lookup.
        String oldPagePath = FusionContext.getCurrent().getPagePath();
        try {
            FusionContext.getCurrent().setPagePath(appScope.getApplicationPath());

            // Loop over all of the channel initializers and initialize each in turn.
            for (Iterator lChannelIter = lChannelList.iterator(); lChannelIter.hasNext();) {
                Map lChannelEntry = (Map) lChannelIter.next();
                String channelName = (String) lChannelEntry.get("name");
                String cfcName = (String) lChannelEntry.get("cfclistener");
                // A blank or missing cfclistener falls back to the base listener component.
                if (cfcName == null || cfcName.trim().length() == 0)
                    cfcName = ChannelConstants.ListenerBaseComponent;

                // The path is reset for every channel so each component name is resolved from the
                // application path.
                FusionContext.getCurrent().setPagePath(appScope.getApplicationPath());
                TemplateProxy listenerProxy = null;
                try {
                    File cfcFile = TemplateProxyFactory.getTemplateFile(cfcName, FusionContext.getCurrent().pageContext);
                    listenerProxy = TemplateProxyFactory.resolveFile(FusionContext.getCurrent().pageContext, cfcFile.getAbsoluteFile());

                    Map metadata = (Map) listenerProxy.getMetadata();
                    // The init method name comes from the component's initmethod metadata and
                    // defaults to init. It is invoked with no arguments, and only if that name
                    // resolves to a UDF.
                    String initMethod = (String) metadata.get("initmethod");
                    initMethod = (initMethod == null) ? "init" : initMethod;

                    if (listenerProxy.get(initMethod) instanceof UDFMethod) {
                        listenerProxy.invoke(initMethod, noArgs, FusionContext.getCurrent().pageContext);
                    }

                    ChannelManager.getInstance(appScope.getName()).initializeChannel(FusionContext.getCurrent().getServletContext(),
                            appScope.getName(), channelName, listenerProxy);
                } catch (Throwable throwable) {
                    // Any failure, even an Error, stops the loop at that channel and is rethrown
                    // with the channel and listener names; channels set up earlier are not undone
                    // here.
                    throw new ChannelInitializationException(throwable, channelName, cfcName);
                }
            }
        } finally {
            FusionContext.getCurrent().setPagePath(oldPagePath);
        }
    }

    /**
     * Clears the application's channel data and then rebuilds it from the current settings.
     */
    public void onApplicationChange(ApplicationScope appScope) {
        beforeApplicationStop(appScope);
        beforeApplicationStart(appScope);
    }

    public void onApplicationStart(ApplicationScope appScope) {

    }

    @Override
    public void beforeApplicationStop(ApplicationScope appScope) {
        // Drops all channel data kept under the application's name.
        ChannelManager.clearApplicationData(appScope.getName());
    }

    @Override
    public void onApplicationStop(ApplicationScope appScope) {
    }

    /**
     * Reacts only to non-empty string notifications from PasswordUtils. The first seed is simply
     * recorded; a later one replaces it and re-encrypts with the previous seed. For example, null
     * then s1 only stores s1, while s1 then s2 re-encrypts the keystore password from s1 to s2.
     */
    @Override
    public void update(Observable o, Object arg) {
        String oldSeed = seed;
        if (o instanceof PasswordUtils) {
            if (arg != null && arg instanceof String) {
                String seedVal = (String) arg;
                if (seedVal != null && seedVal.length() > 0) {
                    seed = seedVal;
                    if (oldSeed == null)
                        return;
                    else {
                        reEncryptPassword(oldSeed);
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the seed is unchanged, compared ignoring case. Otherwise it requires admin
     * authentication, converts the encrypted password to the new seed and puts it in the map. On
     * failure the error is logged and the old encrypted value is kept. The plain password in
     * memory is unaffected, and the file changes only when store runs.
     */
    private void reEncryptPassword(String oldSeed) {
        if (oldSeed.equalsIgnoreCase(seed)) {
            return;
        }
        SecurityService security = ServiceFactory.getSecurityService();
        security.authenticateAdmin();
        String oldKeyStorePassword = encryptedKeyStorePassword;
        if (oldKeyStorePassword != null && oldKeyStorePassword.length() > 0) {
            try {
                encryptedKeyStorePassword = PasswordUtils.reEncryptWithNewSeed(oldKeyStorePassword, oldSeed, seed);
                setEncryptedKeyStorePassword(encryptedKeyStorePassword);
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error(e);
            }
        }
    }

    private String encryptPassword(String password) {
        return PasswordUtils.encryptPassword(password, seed);
    }

    private String decryptPassword(String password) {
        return PasswordUtils.decryptPassword(password, seed);
    }

    /**
     * After admin authentication, converts a password encrypted under an older seed and algorithm,
     * identified by the given version numbers, to the current seed. A null password is skipped,
     * and failures are only logged.
     */
    public void reEncryptPasswordForMigration(String password, String oldSeed, String oldAlgoValue, int majorVersion, int minorVersion) {
        SecurityService security = ServiceFactory.getSecurityService();
        security.authenticateAdmin();
        if (password != null) {
            try {
                password = PasswordUtils.reEncryptWithNewSeed(password, oldSeed, seed, oldAlgoValue, majorVersion, minorVersion);
                encryptedKeyStorePassword = password;
                setEncryptedKeyStorePassword(password);
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error(e);
            }
        }
    }

    /**
     * Carries the names of the channel and the listener component that failed to initialize,
     * wrapping the original cause.
     */
    public static class ChannelInitializationException extends ApplicationException {
        public String mChannelName;
        public String mlistenerCFC;

        public ChannelInitializationException(Throwable th, String channelName, String listenerCFC) {
            super(th);
            mChannelName = channelName;
            mlistenerCFC = listenerCFC;
        }

    }

}

package coldfusion.server;

/**
 * The websocket service's settings.
 */
public interface WebSocketService {

    boolean isWebSocketServiceEnabled();

    void setWebSocketServiceEnabled(boolean enableWebSocket);

    boolean isNormalPortListenerEnabled();

    void setNormalPortListenerEnabled(boolean normalPortListenerEnabled);

    boolean isClusterEnabled();

    void setClusterEnabled(boolean clustered);

    int getPort();

    void setPort(int port);

    int getMulticastPort();

    void setMulticastPort(int multicastPort);

    /**
     * The flash policy port, key store path and key store password can only be read through this
     * interface.
     */
    int getFlashPolicyPort();

    int getSocketTimeOut();

    void setSocketTimeOut(int socketTimeOut);

    int getMaxFrameSize();

    void setMaxFrameSize(int maxFrameSize);

    boolean isSSLEnabled();

    void setSSLEnabled(boolean sslEnabled);

    int getSSLPort();

    void setSSLPort(int sslPort);

    String getKeyStorePath();

    String getKeyStorePassword();
}

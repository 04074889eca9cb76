package coldfusion.eventgateway;

/**
 * An event gateway: it has a status, sends outgoing messages and may offer a helper. The event
 * gateway service makes each configured gateway through its constructor (String id, String
 * configFile) and starts it with the server.
 */
public interface Gateway {

    /** The status of a running gateway, the only one that takes messages. */
    int RUNNING = 2;

    /**
     * A gateway whose status is anything other than RUNNING takes no messages.
     */
    int getStatus();

    String outgoingMessage(CFEvent event);

    GatewayHelper getHelper();

    void start();

    void stop();
}

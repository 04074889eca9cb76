package coldfusion.eventgateway;

/**
 * An event gateway: it has a status, sends outgoing messages and may offer a helper.
 */
public interface Gateway {

    int getStatus();

    String outgoingMessage(CFEvent event);

    GatewayHelper getHelper();
}

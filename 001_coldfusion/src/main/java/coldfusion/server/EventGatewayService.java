package coldfusion.server;

import coldfusion.eventgateway.Gateway;

/**
 * The event gateway service.
 */
public interface EventGatewayService {

    /**
     * Null for an unknown id, including a gateway whose construction failed.
     */
    Gateway getGateway(String gatewayId);

    void incrementEventsOut(String gatewayId);
}

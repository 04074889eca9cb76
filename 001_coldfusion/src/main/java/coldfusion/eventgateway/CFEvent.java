package coldfusion.eventgateway;

import java.util.Map;

/**
 * A message to or from an event gateway: the gateway's id and the message data.
 */
public class CFEvent {

    private String gatewayID;
    /**
     * Null until setData; the map is kept as given.
     */
    private Map data;

    public CFEvent(String gatewayID) {
        this.gatewayID = gatewayID;
    }

    public String getGatewayID() {
        return gatewayID;
    }

    public Map getData() {
        return data;
    }

    public void setData(Map data) {
        this.data = data;
    }
}

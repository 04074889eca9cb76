package coldfusion.eventgateway;

/**
 * Marks the helper object that a gateway hands to CFML code.
 */
public interface GatewayHelper {
}

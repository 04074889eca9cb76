package coldfusion.xml.rpc;

/**
 * A web service that CFML code calls.
 */
public class ServiceProxy {
}

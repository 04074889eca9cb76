package coldfusion.xml.rpc;

/**
 * The web service (XML-RPC) service, one of the services that PasswordUtils lets observe the
 * password seed. This server runs no such service (web services are called through ServiceProxy),
 * so nothing makes one.
 */
public class XmlRpcServiceImpl {
}

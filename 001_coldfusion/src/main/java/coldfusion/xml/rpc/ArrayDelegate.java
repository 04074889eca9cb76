package coldfusion.xml.rpc;

/**
 * An array received from a web service.
 */
public interface ArrayDelegate {

    Object[] getArray();
}

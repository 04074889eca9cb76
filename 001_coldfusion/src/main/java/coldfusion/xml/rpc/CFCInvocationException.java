package coldfusion.xml.rpc;

/**
 * Converting or invoking a component for a web service failed.
 */
public class CFCInvocationException extends Exception {

    public CFCInvocationException(Throwable cause) {
        super(cause);
    }
}

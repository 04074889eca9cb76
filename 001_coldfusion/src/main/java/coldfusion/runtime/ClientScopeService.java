package coldfusion.runtime;

/**
 * The client scope service: keeps client variables between requests.
 */
public class ClientScopeService extends ClientScopeServiceBase {

    /** Stores the client variables the current request changed. */
    public void PersistClientVariablesForRequest() {
        throw new UnsupportedOperationException("not written yet");
    }
}

/*
 * Base service for client-scope services that gives each subclass a logger named after its runtime
 * class and a ClientIDHelper instance. GetClientId draws new client ids from the helper, and store
 * persists the helper's state, both inside privileged blocks.
 */
package coldfusion.runtime;

import coldfusion.log.Logger;
import coldfusion.server.LoggingService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * This class abstracts logging and client id generation.
 */
class ClientScopeServiceBase extends ServiceBase {

    protected Logger mLogger = null;
    private ClientIDHelper mIDHelper = null;

    public ClientScopeServiceBase() {
        LoggingService loggingService = ServiceFactory.getLoggingService();
        // getClass() gives the concrete subclass, so each subclass logs under its own name.
        mLogger = loggingService.getLogger(getClass().getName());
        mIDHelper = new ClientIDHelper();
    }

    /**
     * Generates and return new Client Id
     * 
     * @return int
     */
    public int GetClientId(NeoPageContext pageContext) {
        // Runs the helper with this code's own permissions rather than those of less privileged
        // callers on the stack; the page context is not consulted.
        Integer id = (Integer) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                return new Integer(mIDHelper.GetClientId());
            }
        });
        return id.intValue();
    }

    /**
     * Saves the client id helper's state.
     */
    @Override
    public void store() throws ServiceException {
        // Persists the helper's state under the same privileged context used when ids are
        // generated.
        AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                mIDHelper.save();
                return null;
            }
        });
    }
}

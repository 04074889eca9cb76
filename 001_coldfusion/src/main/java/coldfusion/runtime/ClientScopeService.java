package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.server.ServiceException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The client scope service: hands out the client ids and keeps client variables between requests
 * (cookie storage: in the client's CFCLIENT_appname cookie).
 */
public class ClientScopeService extends ClientScopeServiceBase {

    /** A new client id; the id helper's state is saved at once, so that no id comes twice. */
    public int newClientId(NeoPageContext pageContext) {
        int id = GetClientId(pageContext);
        try {
            store();
        } catch (ServiceException e) {
            mLogger.error(e);
        }
        return id;
    }

    /** Stores the client variables the current request changed. */
    public void PersistClientVariablesForRequest() {
        FusionContext fc = FusionContext.getCurrent();
        Map scope = fc == null || fc.pageContext == null ? null : fc.pageContext.getScope("CLIENT");
        if (scope instanceof ClientScope) {
            String path = ((HttpServletRequest) fc.request).getContextPath();
            ((ClientScope) scope).persist(fc.response, path.isEmpty() ? "/" : path);
        }
    }

    public void stop() throws ServiceException {
        store();
        super.stop();
    }
}

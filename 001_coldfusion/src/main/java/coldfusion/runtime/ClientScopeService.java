package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.server.DataSourceService;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * The client scope service: hands out the client ids and keeps client variables between requests,
 * as the application's clientstorage says: "cookie" (the default) in the client's cookie
 * CFCLIENT_appname, "registry" in the registry service (REGISTRY_BRANCH\cfid, an entry by application), or a
 * datasource's name in its table CDATA (made at its first use).
 */
public class ClientScopeService extends ClientScopeServiceBase {

    /** The registry branch of the clients (registry storage): an entry a client and application. */
    static final String REGISTRY_BRANCH = "HKEY_LOCAL_MACHINE\\Software\\CFML\\Clients";

    /** A new client id; the id helper's state is saved at once, so that no id comes twice. */
    public int newClientId(NeoPageContext pageContext) {
        // A failed save is only logged; the id is still handed out.
        int id = GetClientId(pageContext);
        try {
            store();
        } catch (ServiceException e) {
            mLogger.error(e);
        }
        return id;
    }

    /** The client scope of cfid in the application, read from its storage. */
    public ClientScope getClientScope(String appName, String cfid, String cftoken, String storage,
            HttpServletRequest request, int maxAge) {
        String stored = null;
        if (isCookie(storage)) {
            Cookie[] cookies = request.getCookies();
            // getCookies is null when the request has none. The name is matched ignoring case, and
            // the last match wins.
            for (int i = 0; cookies != null && i < cookies.length; i++) {
                if (cookies[i].getName().equalsIgnoreCase(cookieName(appName))) {
                    stored = cookies[i].getValue();
                }
            }
        } else if ("registry".equalsIgnoreCase(storage)) {
            // One key per client under the branch; the value's name is the application.
            stored = (String) ServiceFactory.getRegistryService().get(REGISTRY_BRANCH + "\\" + cfid, appName, "String");
        } else {
            try (Connection c = connection(storage)) {
                try {
                    stored = read(c, appName, cfid);
                } catch (SQLException noTable) {
                    // The key (cfid, app) keeps one row per client and application.
                    c.createStatement().execute("CREATE TABLE CDATA (cfid varchar(64) NOT NULL, app varchar(64) NOT NULL, data text, PRIMARY KEY (cfid, app))");
                    stored = read(c, appName, cfid);
                }
            } catch (SQLException e) {
                throw new NeoException(e);
            }
        }
        // stored is null when nothing was found, which gives a new client.
        return new ClientScope(appName, cfid, cftoken, stored, storage, maxAge);
    }

    private static String read(Connection c, String appName, String cfid) throws SQLException {
        PreparedStatement select = c.prepareStatement("SELECT data FROM CDATA WHERE cfid = ? AND app = ?");
        select.setString(1, cfid);
        select.setString(2, appName);
        ResultSet rs = select.executeQuery();
        // Null when the client has no row for this application.
        return rs.next() ? rs.getString(1) : null;
    }

    static boolean isCookie(String storage) {
        // No clientstorage setting means cookie storage.
        return storage == null || storage.equalsIgnoreCase("cookie");
    }

    private static String cookieName(String appName) {
        // The application "shop" gives CFCLIENT_SHOP.
        return "CFCLIENT_" + appName.toUpperCase();
    }

    private static Connection connection(String dsn) throws SQLException {
        DataSourceService datasources = ServiceFactory.getDataSourceService();
        if (datasources == null) {
            throw new SQLException("No datasource service runs: the client storage " + dsn + " cannot be used.");
        }
        return datasources.getDatasource(dsn).getConnection();
    }

    /** Stores the client variables of the current request (a cookie only while the response's headers are not sent). */
    public void PersistClientVariablesForRequest() {
        FusionContext fc = FusionContext.getCurrent();
        // No context, no page context, or a CLIENT scope of another type: nothing is stored.
        Map scope = fc == null || fc.pageContext == null ? null : fc.pageContext.getScope("CLIENT");
        if (!(scope instanceof ClientScope)) {
            return;
        }
        ClientScope client = (ClientScope) scope;
        String stored = client.getStoredForm();
        if (isCookie(client.storage)) {
            // Once the headers are sent no cookie can be added, so this request's client variables
            // are not kept.
            if (!fc.response.isCommitted()) {
                Cookie cookie = new Cookie(cookieName(client.appName), stored);
                String path = fc.request.getContextPath();
                // An application at the root has an empty context path, which becomes "/".
                cookie.setPath(path.isEmpty() ? "/" : path);
                cookie.setMaxAge(client.maxAge);
                fc.response.addCookie(cookie);
            }
            return;
        }
        if ("registry".equalsIgnoreCase(client.storage)) {
            ServiceFactory.getRegistryService().set(REGISTRY_BRANCH + "\\" + client.cfid, client.appName, stored, "String");
            return;
        }
        try (Connection c = connection(client.storage)) {
            PreparedStatement update = c.prepareStatement("UPDATE CDATA SET data = ? WHERE cfid = ? AND app = ?");
            update.setString(1, stored);
            update.setString(2, client.cfid);
            update.setString(3, client.appName);
            // Update first, and insert only when no row matched, which is the client's first
            // store.
            if (update.executeUpdate() == 0) {
                PreparedStatement insert = c.prepareStatement("INSERT INTO CDATA (cfid, app, data) VALUES (?, ?, ?)");
                insert.setString(1, client.cfid);
                insert.setString(2, client.appName);
                insert.setString(3, stored);
                insert.executeUpdate();
            }
        } catch (SQLException e) {
            throw new NeoException(e);
        }
    }

    public void stop() throws ServiceException {
        // The id helper's state is saved before the base service stops.
        store();
        super.stop();
    }
}

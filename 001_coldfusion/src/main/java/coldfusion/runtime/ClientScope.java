package coldfusion.runtime;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;


/**
 * The client scope of one client of one application: its variables (simple values only) and cfid,
 * cftoken, urltoken, hitcount, lastvisit and timecreated. Its stored form is the URL-encoded
 * name=value pairs joined by &amp;, kept by the client scope service in a cookie or a datasource.
 */
public class ClientScope extends LocalScope {

    /** The names the scope holds itself, not stored as client variables. */
    static final String[] BUILT_IN = { "cfid", "cftoken", "urltoken", "hitcount", "lastvisit", "timecreated" };

    final String appName;
    final String cfid;
    /** "cookie" or the name of the datasource that keeps the variables. */
    final String storage;
    /** How long (seconds) the client's cookie lives. */
    final int maxAge;
    private final long visit;
    private final long created;
    private final int hits;

    /** The client scope of the stored form (null: a new client). */
    public ClientScope(String appName, String cfid, String cftoken, String stored, String storage, int maxAge) {
        this.appName = appName;
        this.cfid = cfid;
        this.storage = storage;
        this.maxAge = maxAge;
        // Each request records its own time as the visit, and getStoredForm writes it as
        // lastvisit, so the next request sees this visit as its last one.
        visit = System.currentTimeMillis();
        long created = visit;
        long lastVisit = visit;
        int hits = 0;
        if (stored != null) {
            // Pairs with no '=' or an empty name (eq is 0) are skipped.
            for (String pair : stored.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    String name = decode(pair.substring(0, eq));
                    String v = decode(pair.substring(eq + 1));
                    if (name.equals("timecreated")) {
                        // A stored time or count that is not a number throws NumberFormatException
                        // here.
                        created = Long.parseLong(v);
                    } else if (name.equals("lastvisit")) {
                        lastVisit = Long.parseLong(v);
                    } else if (name.equals("hitcount")) {
                        hits = Integer.parseInt(v);
                    } else {
                        // Other names go through the simple-value check, so every stored variable
                        // comes back as a String.
                        bindName(name, v);
                    }
                }
            }
        }
        // Bound after the stored pairs, so the given cfid and cftoken replace any stored pair of
        // the same name.
        bindName("cfid", cfid);
        bindName("cftoken", cftoken);
        this.created = created;
        // Counts this request: a stored hitcount=4 gives 5, and a new client gets 1.
        this.hits = hits + 1;
        bindName("hitcount", Integer.valueOf(this.hits));
        bindName("lastvisit", new OleDateTime(lastVisit));
        bindName("timecreated", new OleDateTime(created));
    }

    /** Sets a client variable; only simple values can be stored. */
    protected void bindName(String name, Object value) {
        // Null is let through; maps, arrays and other objects cannot be stored.
        if (value != null && !(value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof java.util.Date)) {
            throw new ComplexClientValueException(name);
        }
        super.bindName(name, value);
    }

    /** The names of the client variables (not the scope's own), lower case, comma-separated. */
    public String getVariablesList() {
        StringBuilder list = new StringBuilder();
        for (Iterator i = getNames(); i.hasNext();) {
            String name = (String) i.next();
            if (!isBuiltIn(name)) {
                // Commas go only between names, so client variables a and b give "a,b".
                list.append(list.length() == 0 ? "" : ",").append(name.toLowerCase());
            }
        }
        return list.toString();
    }

    static boolean isBuiltIn(String name) {
        for (int i = 0; i < BUILT_IN.length; i++) {
            if (BUILT_IN[i].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** The stored form of the scope: its times and its variables. */
    String getStoredForm() {
        StringBuilder value = new StringBuilder();
        // Times are epoch milliseconds; lastvisit is this request's visit, not the one that was
        // read.
        value.append("timecreated=").append(created).append("&hitcount=").append(hits).append("&lastvisit=").append(visit);
        for (Iterator i = getNames(); i.hasNext();) {
            String name = (String) i.next();
            // The scope's own names are skipped; the constructor rebuilds them on every read.
            if (!isBuiltIn(name)) {
                // Names are lower-cased and both sides URL-encoded, so '&' and '=' inside a value
                // cannot break the pairs.
                value.append('&').append(encode(name.toLowerCase())).append('=').append(encode(Cast._String(get(name))));
            }
        }
        return value.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new NeoException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new NeoException(e);
        }
    }

    /** A client variable must hold a simple value. */
    public static class ComplexClientValueException extends ExpressionException {
        private static final long serialVersionUID = 1L;

        public final String name;

        public ComplexClientValueException(String name) {
            this.name = name;
        }
    }

    /** The client scope needs client management. */
    public static class ClientNotEnabledException extends ExpressionException {
        private static final long serialVersionUID = 1L;
    }
}

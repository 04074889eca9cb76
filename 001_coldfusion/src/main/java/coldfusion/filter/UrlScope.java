package coldfusion.filter;

import coldfusion.runtime.LocalScope;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * The URL scope: the request's query-string parameters.
 */
public class UrlScope extends LocalScope {

    private String queryString;
    private String encoding;

    /** The scope of a query string such as "a=1&b=x%20y"; null gives an empty scope. */
    public UrlScope(String queryString) {
        this.queryString = queryString;
        // Decoded as UTF-8 until setEncoding picks another charset.
        fill("UTF-8");
    }

    private void fill(String charset) {
        // Clearing first makes re-decoding replace the earlier values instead of adding to them.
        clear();
        if (queryString == null || queryString.length() == 0) {
            return;
        }
        String[] pairs = queryString.split("&");
        for (int i = 0; i < pairs.length; i++) {
            // Skips empty pairs from "a=1&&b=2" or a trailing "&".
            if (pairs[i].length() == 0) {
                continue;
            }
            // Splits at the first "=": "a=b=c" gives a = "b=c", and "flag" alone gives flag = "".
            int eq = pairs[i].indexOf('=');
            String name = eq < 0 ? pairs[i] : pairs[i].substring(0, eq);
            String value = eq < 0 ? "" : pairs[i].substring(eq + 1);
            try {
                // URLDecoder also turns "+" into a space.
                name = URLDecoder.decode(name, charset);
                value = URLDecoder.decode(value, charset);
            } catch (UnsupportedEncodingException e) {
                // An unknown charset fails after the scope was cleared; encoding stays unchanged
                // because it is set only after fill.
                throw new IllegalArgumentException(charset);
            }
            // A name given more than once keeps its values as one comma-separated list.
            Object old = resolveName(name);
            // "a=1&a=2" gives a = "1,2".
            putInternal(name, old == null ? value : old + "," + value);
        }
    }

    public String getEncoding() {
        return encoding;
    }

    /** Decodes the query string again with the given charset. */
    public void setEncoding(String charset) {
        fill(charset);
        this.encoding = charset;
    }
}

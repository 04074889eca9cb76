package coldfusion.tagext.html.ajax;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ClientScope;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.SessionScope;
import coldfusion.security.SecurityUtils;

/**
 * Helpers of the Ajax tags and functions.
 */
public class AjaxUtils {

    /** The request parameter in which an Ajax call sends its page's client id. */
    public static final String CLIENT_ID_PARAM = "_cf_clientid";
    /** The server's secret behind the client ids, new at each start. */
    private static final byte[] SECRET = SecurityUtils.generateRandom(32);

    /**
     * The client id of the request's client, written into the page's Ajax script: the HMAC of its
     * CFID and CFTOKEN under the server's secret; null when its application has neither session
     * nor client management.
     */
    public static String getClientId(NeoPageContext pageContext) {
        // The session scope wins; the client scope is used only when there is no session scope.
        Map ids = pageContext.getScope("SESSION");
        if (!(ids instanceof SessionScope)) {
            ids = pageContext.getScope("CLIENT");
            if (!(ids instanceof ClientScope)) {
                return null;
            }
        }
        try {
            // The id is made from "cfid_cftoken", so it changes with either value.
            return SecurityUtils.hmac(ids.get("cfid") + "_" + ids.get("cftoken"), SECRET, "HMACSHA256", null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks that the request comes from a client that may call the Ajax functions: it sends the
     * client id its page was given as _cf_clientid (in the URL or a form field).
     */
    public static void verifyClient() {
        NeoPageContext pageContext = FusionContext.getCurrent().pageContext;
        String id = getClientId(pageContext);
        // A missing id and a wrong id raise different exceptions.
        if (id == null) {
            throw new ClientVerificationNotEnabledException();
        }
        // When both are sent, the URL value wins over the form field.
        Object sent = pageContext.getScope("URL").get(CLIENT_ID_PARAM);
        Map form = pageContext.getScope("FORM");
        if (sent == null && form != null) {
            sent = form.get(CLIENT_ID_PARAM);
        }
        // MessageDigest.isEqual takes the same time wherever the two values differ.
        if (sent == null || !MessageDigest.isEqual(id.getBytes(StandardCharsets.UTF_8), sent.toString().getBytes(StandardCharsets.UTF_8))) {
            throw new ClientVerificationFailedException();
        }
    }

    public static class ClientVerificationNotEnabledException extends ApplicationException {
    }

    public static class ClientVerificationFailedException extends ApplicationException {
    }
}

package coldfusion.tagext.security;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;

import javax.servlet.jsp.JspException;

/**
 * The cfoauth tag and the OAuth access token functions. The sign-in goes to the provider's
 * servers (facebook, google), which this server cannot reach: a plain stand-in, each use refuses
 * with a clear error naming the provider.
 */
public class OauthTag extends GenericTag {

    private String type;

    /** An OAuth sign-in that cannot be made here. */
    public static class OauthException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public OauthException(String provider) {
            // The provider name is compared case-insensitively. Null or any other name gives "not
            // supported"; the two named providers give "cannot be reached".
            this.msg = provider == null || !(provider.equalsIgnoreCase("facebook") || provider.equalsIgnoreCase("google"))
                    ? "The OAuth provider " + provider + " is not supported: use facebook or google."
                    : "The OAuth provider " + provider + " cannot be reached from this server: no sign-in is possible.";
        }
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * These attributes are accepted so pages using them still compile. Their values are discarded,
     * since doStartTag always throws.
     */
    public void setClientid(String s) {
    }

    public void setSecretkey(String s) {
    }

    public void setRedirecturi(String s) {
    }

    public void setResult(String s) {
    }

    public void setScope(String s) {
    }

    public int doStartTag() throws JspException {
        // Always throws, so the tag never renders or evaluates a body.
        throw new OauthException(type);
    }

    /**
     * Both token functions always throw and never return a boolean.
     */
    public static boolean invalidateOauthAccesstoken(String accessToken, String providerName) {
        throw new OauthException(providerName);
    }

    public static boolean isValidOauthAccesstoken(String accessToken, String providerName) {
        throw new OauthException(providerName);
    }
}

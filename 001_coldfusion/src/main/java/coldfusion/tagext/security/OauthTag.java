package coldfusion.tagext.security;

import coldfusion.tagext.GenericTag;

/**
 * The cfoauth tag and the OAuth access token functions.
 */
public class OauthTag extends GenericTag {

    public static boolean invalidateOauthAccesstoken(String accessToken, String providerName) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isValidOauthAccesstoken(String accessToken, String providerName) {
        throw new UnsupportedOperationException("not written yet");
    }
}

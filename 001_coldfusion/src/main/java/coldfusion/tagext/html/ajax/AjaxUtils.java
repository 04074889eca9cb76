package coldfusion.tagext.html.ajax;

/**
 * Helpers of the Ajax tags and functions.
 */
public class AjaxUtils {

    /** Checks that the request comes from a client that may call the Ajax functions. */
    public static void verifyClient() {
        throw new UnsupportedOperationException("not written yet");
    }
}

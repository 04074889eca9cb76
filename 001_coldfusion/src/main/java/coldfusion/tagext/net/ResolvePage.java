package coldfusion.tagext.net;

/**
 * Makes the relative URLs of a fetched page absolute (cfhttp resolveURL).
 */
public class ResolvePage {

    /** page with its relative URLs made absolute against url. */
    public String resolve(String page, String url) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** url made ready to resolve against: the base that relative links start from. */
    public String prepareUrl(String url) {
        throw new UnsupportedOperationException("not written yet");
    }
}

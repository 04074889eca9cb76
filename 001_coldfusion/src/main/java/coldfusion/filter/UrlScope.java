package coldfusion.filter;

/**
 * The URL scope: the request's query-string parameters.
 */
public class UrlScope {

    public String getEncoding() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Decodes the query string again with the given charset. */
    public void setEncoding(String charset) {
        throw new UnsupportedOperationException("not written yet");
    }
}

package coldfusion.tagext.io.cache.ehcache;

/**
 * A page kept in the template cache, with its body.
 */
public class EHcachePageInfo {

    /** The page's body, unzipped. */
    public byte[] getUngzippedBody() {
        throw new UnsupportedOperationException("not written yet");
    }
}

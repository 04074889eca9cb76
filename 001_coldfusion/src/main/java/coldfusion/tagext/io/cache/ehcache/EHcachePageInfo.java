package coldfusion.tagext.io.cache.ehcache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;

/**
 * A page kept in the template cache, with its body (gzipped).
 */
public class EHcachePageInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] gzippedBody;

    public EHcachePageInfo(byte[] gzippedBody) {
        this.gzippedBody = gzippedBody;
    }

    /** The page's body, unzipped. */
    public byte[] getUngzippedBody() throws IOException {
        // A body not in gzip format throws IOException here, before the try.
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzippedBody));
        try {
            // The finally closes the stream even when reading fails partway.
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}

package coldfusion.runtime;

/**
 * The runtime service: server-wide runtime settings.
 */
public class RuntimeServiceImpl {

    /** The server's default character set for pages, forms and HTTP. */
    public static String getDefaultCharset() {
        return "UTF-8";
    }
}

package coldfusion.document.webkit;

/**
 * One PDF generation service manager: where it runs, its share of the requests and whether it is
 * enabled.
 */
public class PDFgServiceManager {

    private String name;
    private String hostname;
    private int port;
    private int weight;
    private boolean isHttps;
    private boolean enabled;
    private boolean local;

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isLocal() {
        return local;
    }

    public void update(String name, String hostname, int port, int weight, boolean isHttps) {
        this.name = name;
        this.hostname = hostname;
        this.port = port;
        this.weight = weight;
        this.isHttps = isHttps;
    }
}

package coldfusion.document.webkit;

/**
 * The settings of one HTML-to-PDF conversion: the page to load and the base URL its relative
 * links resolve against.
 */
public class DocumentSettingsWebkit {

    /**
     * Either URL may be null; nothing here checks them or derives one from the other.
     */
    private String baseURL;
    private String pageURL;

    public String getBaseURL() {
        return baseURL;
    }

    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    public String getPageURL() {
        return pageURL;
    }

    public void setPageURL(String pageURL) {
        this.pageURL = pageURL;
    }
}

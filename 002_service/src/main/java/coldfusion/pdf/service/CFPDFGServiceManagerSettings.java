package coldfusion.pdf.service;

/**
 * The font folders a PDF generation service manager is started with.
 */
public class CFPDFGServiceManagerSettings {

    /**
     * A field left null adds no Setting to the init request, as the empty-settings case in
     * CFPDFGUtilsTest shows.
     */
    private String userFontPath;
    private String adobeFontPath;
    private String systemFontPath;

    public String getUserFontPath() {
        return userFontPath;
    }

    public void setUserFontPath(String userFontPath) {
        this.userFontPath = userFontPath;
    }

    public String getAdobeFontPath() {
        return adobeFontPath;
    }

    public void setAdobeFontPath(String adobeFontPath) {
        this.adobeFontPath = adobeFontPath;
    }

    public String getSystemFontPath() {
        return systemFontPath;
    }

    public void setSystemFontPath(String systemFontPath) {
        this.systemFontPath = systemFontPath;
    }
}

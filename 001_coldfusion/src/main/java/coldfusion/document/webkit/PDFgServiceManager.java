package coldfusion.document.webkit;

import coldfusion.runtime.ApplicationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One PDF generation service manager: where it runs, its share of the requests and whether it is
 * enabled. The service answers at /PDFgService/: "verify" (GET, 200 when it runs) and "convert"
 * (POST of the page's URLs, size and margins in inches as form fields; the PDF comes back).
 */
public class PDFgServiceManager {

    /**
     * Read timeout for convert, in milliseconds; open caps the connect part at 10 seconds.
     */
    private static final int TIMEOUT = 60000;

    private String name;
    private String hostname;
    private int port;
    private int weight;
    private boolean isHttps;
    private boolean enabled;
    private boolean local;

    /**
     * update sets every field but enabled, so a new manager starts disabled until
     * setEnabled(true).
     */
    public PDFgServiceManager(String name, String hostname, int port, int weight, boolean isHttps, boolean local) {
        update(name, hostname, port, weight, isHttps);
        this.local = local;
    }

    public String getName() {
        return name;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public int getWeight() {
        return weight;
    }

    public boolean isHttps() {
        return isHttps;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLocal() {
        return local;
    }

    /**
     * Leaves enabled and local as they are, so reconfiguring a manager keeps its enabled state.
     */
    public void update(String name, String hostname, int port, int weight, boolean isHttps) {
        this.name = name;
        this.hostname = hostname;
        this.port = port;
        this.weight = weight;
        this.isHttps = isHttps;
    }

    private HttpURLConnection open(String operation, int timeout) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(isHttps ? "https" : "http", hostname, port, "/PDFgService/" + operation).openConnection();
        // Reaching the host may take at most 10 seconds even when the answer may take the full
        // timeout.
        c.setConnectTimeout(Math.min(timeout, 10000));
        c.setReadTimeout(timeout);
        return c;
    }

    /** Whether the service answers; any failure to reach it is false. */
    public boolean verify() {
        try {
            HttpURLConnection c = open("verify", 10000);
            try {
                return c.getResponseCode() == 200;
            } finally {
                c.disconnect();
            }
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /** Has the service render the page of the settings; the PDF's bytes. */
    public byte[] convert(DocumentSettingsWebkit settings, HtmlToPdfPageLayout layout, HtmlToPdfMargin margin) {
        // Null values are left out; the rest become one UTF-8 URL-encoded form, such as
        // "pageurl=http%3A%2F%2Fh%2Fp.cfm&pagewidth=8.5".
        StringBuilder form = new StringBuilder();
        field(form, "pageurl", settings.getPageURL());
        field(form, "baseurl", settings.getBaseURL());
        field(form, "pageheight", layout.getPageheight());
        field(form, "pagewidth", layout.getPagewidth());
        field(form, "margintop", margin.getTop());
        field(form, "marginbottom", margin.getBottom());
        field(form, "marginleft", margin.getLeft());
        field(form, "marginright", margin.getRight());
        try {
            HttpURLConnection c = open("convert", TIMEOUT);
            try {
                c.setDoOutput(true);
                // The declared charset matches the UTF-8 bytes written below.
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = c.getResponseCode();
                // An error status delivers its body through getErrorStream, which can be null,
                // hence the check below.
                InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (in != null) {
                    try (InputStream i = in) {
                        i.transferTo(body);
                    }
                }
                // Only 200 counts; any other status, 2xx or 3xx included, fails with the body as
                // detail.
                if (status != 200) {
                    throw new PDFgServiceException(name, status + " " + body.toString(StandardCharsets.UTF_8));
                }
                return body.toByteArray();
            } finally {
                // Runs on failure too, so no connection is left open.
                c.disconnect();
            }
        } catch (IOException e) {
            // Timeouts, refused connections and unknown hosts all reach the caller as
            // PDFgServiceException with this manager's name. The exception thrown for a bad status
            // is not an IOException and passes through unchanged.
            throw new PDFgServiceException(name, e.toString());
        }
    }

    private static void field(StringBuilder form, String key, Object value) {
        // The first field present gets no leading "&".
        if (value != null) {
            form.append(form.length() > 0 ? "&" : "").append(key).append('=').append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
        }
    }

    /** The service manager could not make the PDF. */
    public static class PDFgServiceException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public PDFgServiceException(String name, String detail) {
            msg = "The PDF generation service manager " + name + " could not make the PDF: " + detail;
        }
    }
}

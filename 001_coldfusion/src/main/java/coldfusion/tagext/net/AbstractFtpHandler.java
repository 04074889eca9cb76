package coldfusion.tagext.net;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;

/**
 * What the FTP and SFTP handlers share: the result struct of the tag (Succeeded, ErrorCode,
 * ErrorText, ReturnValue), the cached connection of a named connection, and the errors.
 * A connection without a name lasts for one action: it is closed when the action ends.
 */
abstract class AbstractFtpHandler implements FtpInterface {

    /**
     * The order matches the values that addRow puts in each row; change both together.
     */
    static final String[] LIST_COLUMNS = { "name", "path", "url", "length", "lastModified", "attributes",
            "isDirectory", "mode" };

    protected FtpTag tag;
    protected final NeoPageContext pageContext;

    AbstractFtpHandler(FtpTag tag, NeoPageContext pageContext) {
        this.tag = tag;
        this.pageContext = pageContext;
    }

    public void setFtptag(FtpTag tag) {
        this.tag = tag;
    }

    /** The connection cached under the tag's connection name, or null. */
    protected Object cached() {
        // Without a connection name nothing is cached, so every action gets a fresh connection.
        return tag.getConnection() == null ? null : pageContext.findAttribute(tag.getConnection());
    }

    public void setConnectionResult() throws IOException {
        if (tag.getConnection() != null) {
            // The connection is stored before succeed runs; succeed only closes a connection
            // without a name, so a named one stays open.
            pageContext.setAttribute(tag.getConnection(), connection());
        }
        succeed(null);
    }

    public void closeConnection() throws IOException {
        if (tag.getConnection() != null) {
            pageContext.removeAttribute(tag.getConnection());
        }
        // The result reads the last reply before disconnect drops the connection.
        setResult(true, code(), text(), null);
        disconnect();
    }

    /** The open connection: what a named connection keeps. */
    protected abstract Object connection();

    protected abstract void disconnect();

    /** The last reply's code and text. */
    protected abstract int code();

    protected abstract String text();

    /** The URL of the server: scheme, host and the port where it is not the protocol's own. */
    protected String url(String scheme, String host, int port, int defaultPort) {
        return scheme + "://" + host + (port == defaultPort ? "" : ":" + port);
    }

    /** Ends an action that worked: the result is set, and a connection without a name is closed. */
    protected void succeed(Object returnValue) {
        setResult(true, code(), text(), returnValue);
        if (tag.getConnection() == null) {
            disconnect();
        }
    }

    protected void setResult(boolean succeeded, int code, String text, Object returnValue) {
        Struct result = new Struct();
        result.put("Succeeded", Boolean.valueOf(succeeded));
        result.put("ErrorCode", Integer.valueOf(code));
        // Null becomes "" so the page always finds a value under each key.
        result.put("ErrorText", text == null ? "" : text);
        result.put("ReturnValue", returnValue == null ? "" : returnValue);
        pageContext.setAttribute(tag.getResult(), result);
    }

    public void checkError(String action, IOException e) {
        // With no message, toString still gives the exception's class name.
        fail(action, e.getMessage() == null ? e.toString() : e.getMessage(), e);
    }

    public void checkError(ApplicationException e) {
        if (e instanceof FtpTag.SFtpInvalidActionException) {
            String action = ((FtpTag.SFtpInvalidActionException) e).Action;
            fail(action, "The action " + action + " is not valid on a secure (SFTP) connection.", e);
        } else {
            fail(tag.getAction(), e.getMessage(), e);
        }
    }

    /** The result tells of the error; a connection without a name is closed; stoponerror throws. */
    private void fail(String action, String text, Exception e) {
        // The result is set before any throw, so it is there even when stoponerror stops the page.
        setResult(false, errorCode(e), text, null);
        if (tag.getConnection() == null) {
            disconnect();
        }
        if (tag.isStoponerror()) {
            throw new FtpException(action, text, e);
        }
    }

    /** The code of a failed action. */
    protected abstract int errorCode(Exception e);

    /** A row of a listing of dir, names as text. */
    protected static void addRow(QueryTable query, String dir, String name, String url, double length, Date modified,
            boolean isDir, int mode) {
        // For example, dir "/pub" and name "a.txt" give "/pub/a.txt", and dir "/" gives "/a.txt".
        String path = (dir.endsWith("/") ? dir : dir + "/") + name;
        // Only the permission bits are kept. For example, 0755 becomes "755". The url is the
        // server URL plus the path.
        query.addRow(new Object[] { name, path, url + path, Double.valueOf(length), modified,
                isDir ? "Directory" : "Normal", Boolean.valueOf(isDir), Integer.toOctalString(mode & 0777) });
    }

    /**
     * FtpTag.adjustCharset makes names the default charset's bytes, one char each, as FTP sends
     * them. This turns such a name back into text.
     */
    protected static String plain(String name) {
        // ISO-8859-1 maps each char 0 to 255 to one byte of the same value, so the sent bytes come
        // back unchanged before they are decoded.
        return new String(name.getBytes(StandardCharsets.ISO_8859_1), Charset.defaultCharset());
    }

    /** A cfftp error: the action and the server's or the library's text. */
    public static class FtpException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public FtpException(String action, String text, Throwable cause) {
            super(cause);
            msg = "An error occurred during the FTP " + action + " operation: " + text;
        }
    }
}

package coldfusion.tagext.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import coldfusion.runtime.NeoPageContext;
import coldfusion.sql.QueryTable;

/**
 * cfftp over plain FTP (Apache commons-net). A named connection keeps its FTPClient.
 */
class FtpClientHandler extends AbstractFtpHandler {

    private FTPClient client;

    FtpClientHandler(FtpTag tag, NeoPageContext pageContext) {
        super(tag, pageContext);
        // A cached client is taken only while it is still connected. Otherwise client stays null
        // and createConnection opens a new one.
        Object c = cached();
        if (c instanceof FTPClient && ((FTPClient) c).isConnected()) {
            client = (FTPClient) c;
        }
    }

    public boolean isPassive() {
        // With no client yet, the mode counts as active.
        return client != null && client.getDataConnectionMode() == FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE;
    }

    public void createConnection() throws IOException {
        if (client == null) {
            if (tag.getServer() == null) {
                // A named connection that is not cached can be reopened only with a server.
                throw new IOException("The connection " + tag.getConnection() + " is not open and no server is given.");
            }
            client = new FTPClient();
            if (tag.getSystemType() != null) {
                // The system type picks the parser that commons-net uses for listings.
                client.configure(new FTPClientConfig(tag.getSystemType()));
            }
            // commons-net reads these timeouts in milliseconds.
            client.setConnectTimeout((int) tag.getTimeout());
            client.setDefaultTimeout((int) tag.getTimeout());
            // Attempts count from 1, so a retrycount of 0 or 1 gives one try and 3 gives three.
            // The last failure is rethrown, and there is no pause between attempts.
            for (int attempt = 1;; attempt++) {
                try {
                    client.connect(tag.getServer(), tag.getPort());
                    break;
                } catch (IOException e) {
                    if (attempt >= tag.getRetrycount()) {
                        throw e;
                    }
                }
            }
            // The socket timeout can only be set on an open socket, so it comes after connect.
            client.setSoTimeout((int) tag.getTimeout());
            // The greeting must be a 2xx reply before login is tried.
            if (!FTPReply.isPositiveCompletion(client.getReplyCode()) || !client.login(tag.getUsername(), tag.getPassword())) {
                // The Reply is built before disconnect so it holds the code and text of the
                // failing reply.
                IOException e = new Reply(client.getReplyCode(), text());
                client.disconnect();
                throw e;
            }
        }
        // The mode is set on every action, cached connection or not, so each tag's passive
        // attribute applies.
        if (tag.getPassive()) {
            client.enterLocalPassiveMode();
        } else {
            client.enterLocalActiveMode();
        }
    }

    /** The server's URL: the host as the tag names it (for a kept connection, as it was reached). */
    private String url() {
        // Without a server attribute, the host comes from the socket of the kept connection.
        String host = tag.getServer() != null ? tag.getServer() : client.getRemoteAddress().getHostName();
        return url("ftp", host, client.getRemotePort(), 21);
    }

    protected Object connection() {
        return client;
    }

    protected void disconnect() {
        if (client == null) {
            return;
        }
        try {
            // Errors from logout are ignored so that disconnect always runs.
            if (client.isConnected()) {
                client.logout();
            }
        } catch (IOException e) {
            // the connection goes anyway
        }
        try {
            client.disconnect();
        } catch (IOException e) {
            // already gone
        }
    }

    protected int code() {
        return client.getReplyCode();
    }

    protected String text() {
        String reply = client.getReplyString();
        // The reply ends in CRLF, which trim drops.
        return reply == null ? "" : reply.trim();
    }

    protected int errorCode(Exception e) {
        // -1 marks a failure that did not come from a server reply.
        return e instanceof Reply ? ((Reply) e).code : -1;
    }

    /** Throws the server's reply when an FTP command did not succeed. */
    private void check(boolean ok) throws IOException {
        if (!ok) {
            throw new Reply(client.getReplyCode(), text());
        }
    }

    /** A reply of the server that tells of a failure. */
    static class Reply extends IOException {
        private static final long serialVersionUID = 1L;

        final int code;

        Reply(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    public void setBufferSize(int size) {
        client.setBufferSize(size);
    }

    public void changeDir(String dir) throws IOException {
        check(client.changeWorkingDirectory(dir));
        succeed(null);
    }

    public void createDir(String dir) throws IOException {
        check(client.makeDirectory(dir));
        succeed(null);
    }

    public void listDir(String dir, String name) throws IOException {
        FTPFile[] files = client.listFiles(dir);
        // listFiles gives no sign of failure, so the reply code is checked.
        check(FTPReply.isPositiveCompletion(client.getReplyCode()));
        QueryTable query = new QueryTable(0, LIST_COLUMNS);
        String url = url();
        for (int i = 0; i < files.length; i++) {
            FTPFile f = files[i];
            // Entries that could not be parsed come back null. "." and ".." are not listed.
            if (f == null || f.getName().equals(".") || f.getName().equals("..")) {
                continue;
            }
            int mode = 0;
            // The bits go in as read, write, execute for user, group and world. For example,
            // rwxr-xr-x gives 0755.
            for (int who = 0; who < 3; who++) {
                for (int perm = 0; perm < 3; perm++) {
                    mode = mode << 1 | (f.hasPermission(who, perm) ? 1 : 0);
                }
            }
            // A null dir is listed as the root "/" in the path.
            addRow(query, plain(dir == null ? "/" : dir), plain(f.getName()), url, f.getSize(),
                    f.getTimestamp() == null ? null : f.getTimestamp().getTime(), f.isDirectory(), mode);
        }
        pageContext.setAttribute(name, query);
        succeed(null);
    }

    /** Sets the transfer mode for a file: ascii, binary, or auto by the ASCII extension list. */
    private void fileType(String file) throws IOException {
        String mode = tag.getTransfermode();
        boolean ascii = "ascii".equalsIgnoreCase(mode);
        // Under auto, a file without a dot is sent as binary. Extensions match whole entries,
        // ignoring case. For example, "a.TXT" matches the list "txt;htm".
        if ("auto".equalsIgnoreCase(mode) && file.lastIndexOf('.') >= 0) {
            String ext = file.substring(file.lastIndexOf('.') + 1);
            ascii = (";" + tag.getAsciiextensionlist() + ";").toLowerCase().contains(";" + ext.toLowerCase() + ";");
        }
        check(client.setFileType(ascii ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE));
    }

    public void getFile() throws IOException {
        String remote = FtpTag.adjustCharset(tag.getRemotefile());
        File local = new File(tag.getLocalfile());
        // failifexists is checked before anything is sent.
        if (local.exists() && tag.isFailifexists()) {
            throw new IOException("The local file " + local + " already exists.");
        }
        fileType(remote);
        boolean ok;
        // The stream is closed before the delete, so the file can be removed.
        try (OutputStream out = new FileOutputStream(local)) {
            ok = client.retrieveFile(remote, out);
        }
        if (!ok) {
            // A failed download leaves no partial local file.
            local.delete();
        }
        check(ok);
        succeed(null);
    }

    public void putFile() throws IOException {
        String remote = FtpTag.adjustCharset(tag.getRemotefile());
        fileType(remote);
        try (InputStream in = new FileInputStream(tag.getLocalfile())) {
            check(client.storeFile(remote, in));
        }
        succeed(null);
    }

    public void rename(String from, String to) throws IOException {
        check(client.rename(from, to));
        succeed(null);
    }

    public void remove(String item) throws IOException {
        check(client.deleteFile(item));
        succeed(null);
    }

    public void removeDir(String dir) throws IOException {
        check(client.removeDirectory(dir));
        succeed(null);
    }

    public void getCurrentDir() throws IOException {
        String dir = client.printWorkingDirectory();
        check(dir != null);
        // plain turns the byte-per-char name back into text.
        succeed(plain(dir));
    }

    public void getCurrentURL() throws IOException {
        String dir = client.printWorkingDirectory();
        check(dir != null);
        succeed(url() + plain(dir));
    }

    public void existsDir(String dir) throws IOException {
        String current = client.printWorkingDirectory();
        check(current != null);
        // Existence is tested by changing into dir. On success the old directory is restored, so
        // the working directory stays as it was.
        boolean exists = client.changeWorkingDirectory(dir);
        if (exists) {
            check(client.changeWorkingDirectory(current));
        }
        succeed(Boolean.valueOf(exists));
    }

    public void existsFile(String file) throws IOException {
        FTPFile[] files = client.listFiles(file);
        String base = file.substring(file.lastIndexOf('/') + 1);
        // The name is compared with endsWith because some servers list the full path. A directory
        // lists its entries, so it does not pass as a file.
        boolean exists = files.length == 1 && files[0] != null && files[0].isFile() && files[0].getName().endsWith(base);
        succeed(Boolean.valueOf(exists));
    }

    public void quote(String command) throws IOException {
        int code = client.sendCommand(command);
        // Replies 1xx to 3xx count as success; only 4xx and 5xx fail.
        check(!FTPReply.isNegativeTransient(code) && !FTPReply.isNegativePermanent(code));
        // The ReturnValue is the server's reply text.
        succeed(text());
    }

    public void site(String command) throws IOException {
        check(client.sendSiteCommand(command));
        succeed(text());
    }

    public void acct(String account) throws IOException {
        int code = client.acct(account);
        check(!FTPReply.isNegativeTransient(code) && !FTPReply.isNegativePermanent(code));
        succeed(text());
    }

    public void allo(int size) throws IOException {
        check(client.allocate(size));
        succeed(text());
    }
}

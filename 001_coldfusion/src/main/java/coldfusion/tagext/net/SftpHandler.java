package coldfusion.tagext.net;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import coldfusion.runtime.NeoPageContext;
import coldfusion.sql.QueryTable;

/**
 * cfftp over SFTP (jsch). A named connection keeps its ChannelSftp; its session is the channel's.
 * The channel takes names as text (UTF-8 on the wire): the names that FtpTag.adjustCharset made
 * are turned back first.
 */
class SftpHandler extends AbstractFtpHandler {

    private ChannelSftp channel;

    SftpHandler(FtpTag tag, NeoPageContext pageContext) {
        super(tag, pageContext);
        // A cached channel of the named connection is reused only while it is still connected.
        // Otherwise createConnection opens a new one.
        Object c = cached();
        if (c instanceof ChannelSftp && ((ChannelSftp) c).isConnected()) {
            channel = (ChannelSftp) c;
        }
    }

    /**
     * SFTP has no passive mode.
     */
    public boolean isPassive() {
        return false;
    }

    public void createConnection() throws IOException {
        // An open channel needs nothing more.
        if (channel != null) {
            return;
        }
        if (tag.getServer() == null) {
            throw new IOException("The connection " + tag.getConnection() + " is not open and no server is given.");
        }
        Session session = null;
        try {
            final JSch jsch = new JSch();
            if (tag.getKey() != null) {
                jsch.addIdentity(tag.getKey(), tag.getPassphrase());
            }
            if (tag.getFingerPrint() != null) {
                // With a fingerprint given, a host is accepted only if its key's fingerprint
                // matches. Colons and case are ignored, so "AB:cd" matches "abcd". The add and
                // remove calls keep nothing, so no host is remembered between connections.
                jsch.setHostKeyRepository(new HostKeyRepository() {
                    public int check(String host, byte[] key) {
                        try {
                            String actual = new HostKey(host, key).getFingerPrint(jsch);
                            return tag.getFingerPrint().replace(":", "").equalsIgnoreCase(actual.replace(":", ""))
                                    ? OK : CHANGED;
                        } catch (JSchException e) {
                            return CHANGED;
                        }
                    }
                    public void add(HostKey hostkey, UserInfo ui) {
                    }
                    public void remove(String host, String type) {
                    }
                    public void remove(String host, String type, byte[] key) {
                    }
                    public String getKnownHostsRepositoryID() {
                        return null;
                    }
                    public HostKey[] getHostKey() {
                        return new HostKey[0];
                    }
                    public HostKey[] getHostKey(String host, String type) {
                        return new HostKey[0];
                    }
                });
            }
            // Makes up to retrycount attempts, with a new session each time; a retrycount of 1 or
            // less means one attempt. An authentication failure (message starting "Auth") is
            // thrown at once, since a retry would fail the same way.
            for (int attempt = 1;; attempt++) {
                session = jsch.getSession(tag.getUsername(), tag.getServer(), tag.getPort());
                if (tag.getPassword() != null) {
                    session.setPassword(tag.getPassword());
                }
                // the host is checked by the fingerprint attribute, where one is given
                session.setConfig("StrictHostKeyChecking", tag.getFingerPrint() != null ? "yes" : "no");
                // JSch takes these timeouts in milliseconds.
                session.setTimeout((int) tag.getTimeout());
                try {
                    session.connect((int) tag.getTimeout());
                    break;
                } catch (JSchException e) {
                    if (attempt >= tag.getRetrycount() || String.valueOf(e.getMessage()).startsWith("Auth")) {
                        throw e;
                    }
                }
            }
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect((int) tag.getTimeout());
        } catch (JSchException e) {
            // The half-open session is closed and the channel cleared, so a later call starts
            // over.
            if (session != null) {
                session.disconnect();
            }
            channel = null;
            throw new IOException(e.getMessage(), e);
        }
    }

    protected Object connection() {
        return channel;
    }

    protected void disconnect() {
        if (channel == null) {
            return;
        }
        // Closing the channel leaves its session open; the session is closed next.
        channel.disconnect();
        try {
            channel.getSession().disconnect();
        } catch (JSchException e) {
            // no session: nothing more to close
        }
    }

    /**
     * SFTP has no FTP reply codes or texts.
     */
    protected int code() {
        return 0;
    }

    protected String text() {
        return "";
    }

    /**
     * error() keeps the SftpException as the cause, so this yields its SFTP status id. Any other
     * failure gives -1.
     */
    protected int errorCode(Exception e) {
        return e.getCause() instanceof SftpException ? ((SftpException) e.getCause()).id : -1;
    }

    private static IOException error(SftpException e) {
        return new IOException(e.getMessage(), e);
    }

    public void setBufferSize(int size) {
        // the tag sets a buffer size on plain FTP only
    }

    public void changeDir(String dir) throws IOException {
        try {
            channel.cd(plain(dir));
        } catch (SftpException e) {
            throw error(e);
        }
        succeed(null);
    }

    public void createDir(String dir) throws IOException {
        try {
            channel.mkdir(plain(dir));
        } catch (SftpException e) {
            throw error(e);
        }
        succeed(null);
    }

    public void listDir(String dir, String name) throws IOException {
        QueryTable query = new QueryTable(0, LIST_COLUMNS);
        try {
            String url = url("sftp", channel.getSession().getHost(), channel.getSession().getPort(), 22);
            // With no dir, the current directory is listed and its rows carry pwd() as the path.
            Vector entries = channel.ls(dir == null ? "." : plain(dir));
            for (int i = 0; i < entries.size(); i++) {
                ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) entries.get(i);
                SftpATTRS a = entry.getAttrs();
                if (!entry.getFilename().equals(".") && !entry.getFilename().equals("..")) {
                    // The mtime is in seconds and is scaled in long arithmetic. 1,700,000,000 *
                    // 1000 would overflow an int.
                    addRow(query, dir == null ? channel.pwd() : plain(dir), entry.getFilename(), url, a.getSize(),
                            new Date(a.getMTime() * 1000L), a.isDir(), a.getPermissions());
                }
            }
        } catch (SftpException e) {
            throw error(e);
        } catch (JSchException e) {
            throw new IOException(e.getMessage(), e);
        }
        pageContext.setAttribute(name, query);
        succeed(null);
    }

    public void getFile() throws IOException {
        File local = new File(tag.getLocalfile());
        if (local.exists() && tag.isFailifexists()) {
            throw new IOException("The local file " + local + " already exists.");
        }
        try {
            channel.get(tag.getRemotefile(), local.getPath());
        } catch (SftpException e) {
            // On any other failure, the local file, which may be partly written, is deleted. A
            // missing remote file leaves the local file alone.
            if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                local.delete();
            }
            throw error(e);
        }
        succeed(null);
    }

    public void putFile() throws IOException {
        // A directory or a missing path fails here, before the transfer starts.
        if (!new File(tag.getLocalfile()).isFile()) {
            throw new IOException("The local file " + tag.getLocalfile() + " does not exist.");
        }
        try {
            channel.put(tag.getLocalfile(), tag.getRemotefile());
        } catch (SftpException e) {
            throw error(e);
        }
        succeed(null);
    }

    public void rename(String from, String to) throws IOException {
        try {
            channel.rename(plain(from), plain(to));
        } catch (SftpException e) {
            throw error(e);
        }
        succeed(null);
    }

    public void remove(String item) throws IOException {
        try {
            channel.rm(plain(item));
        } catch (SftpException e) {
            throw error(e);
        }
        succeed(null);
    }

    public void removeDir(String dir) throws IOException {
        try {
            channel.rmdir(plain(dir));
        } catch (SftpException e) {
            throw error(e);
        }
        succeed(null);
    }

    public void getCurrentDir() throws IOException {
        try {
            succeed(channel.pwd());
        } catch (SftpException e) {
            throw error(e);
        }
    }

    public void getCurrentURL() throws IOException {
        try {
            Session session = channel.getSession();
            succeed(url("sftp", session.getHost(), session.getPort(), 22) + channel.pwd());
        } catch (SftpException e) {
            throw error(e);
        } catch (JSchException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The attributes of path, or null when there is no such file. */
    private SftpATTRS stat(String path) throws IOException {
        try {
            return channel.stat(plain(path));
        } catch (SftpException e) {
            // A missing file gives null, so existsDir and existsFile answer false instead of
            // failing.
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                return null;
            }
            throw error(e);
        }
    }

    public void existsDir(String dir) throws IOException {
        SftpATTRS a = stat(dir);
        succeed(Boolean.valueOf(a != null && a.isDir()));
    }

    public void existsFile(String file) throws IOException {
        SftpATTRS a = stat(file);
        succeed(Boolean.valueOf(a != null && !a.isDir()));
    }

    public void quote(String command) {
        // Raw FTP commands have no SFTP counterpart.
        throw tag.new SFtpInvalidActionException("quote");
    }

    public void site(String command) {
        throw tag.new SFtpInvalidActionException("site");
    }

    public void acct(String account) {
        throw tag.new SFtpInvalidActionException("acct");
    }

    public void allo(int size) {
        throw tag.new SFtpInvalidActionException("allo");
    }
}

package coldfusion.tagext.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import coldfusion.log.LogService;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.TemplatePage;
import coldfusion.server.ServiceFactory;

/** cfftp from a template against an FTP and an SFTP server on loopback. */
public class FtpTemplateTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static FtpServer ftp;
    private static int ftpPort;
    private static SshServer sftp;

    @BeforeClass
    public static void startServers() throws Exception {
        // A logging service set by an earlier test class in the same JVM is reused.
        if (ServiceFactory.getLoggingService() == null) {
            File config = new File(tmp.newFolder("lib"), "neo-logging.xml");
            Files.copy(new File("serverroot/lib/neo-logging.xml").toPath(), config.toPath());
            LogService logs = new LogService(config, new File(tmp.getRoot(), "logs").getPath());
            logs.start();
            ServiceFactory.setLoggingService(logs);
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose; the real port is read from the listener after start.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // Users are kept in an empty temporary properties file.
        users.setFile(tmp.newFile("users.properties"));
        UserManager manager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("cf");
        user.setPassword("pw");
        user.setHomeDirectory(tmp.newFolder("ftproot").getPath());
        // Without WritePermission, putFile, rename and remove would be refused.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        manager.save(user);
        factory.setUserManager(manager);
        ftp = factory.createServer();
        ftp.start();
        ftpPort = factory.getListener("default").getPort();

        // itext's old BouncyCastle on the class path lacks the EC curves SSHD asks for: the JDK's
        System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
        sftp = SshServer.setUpDefaultServer();
        sftp.setHost("127.0.0.1");
        sftp.setPort(0);
        SimpleGeneratorHostKeyProvider key = new SimpleGeneratorHostKeyProvider();
        key.setAlgorithm("EC"); // jsch 0.1.55 signs RSA with SHA-1 only
        sftp.setKeyPairProvider(key);
        sftp.setPasswordAuthenticator((name, password, session) -> "cf".equals(name) && "pw".equals(password));
        sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // The SFTP session is rooted at sftproot, so "/" lists that folder.
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(tmp.newFolder("sftproot").toPath()));
        sftp.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        ftp.stop();
        sftp.stop();
    }

    private static String run(String template) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), template.getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        return response.getContentAsString();
    }

    /** open, putFile, listDir, existsFile, rename, getFile, remove, close; then a bad password twice. */
    private static String sequence(String server) throws Exception {
        File src = tmp.newFile();
        // The bytes include 0, 255 and CR LF, so any text-mode transfer or charset change makes
        // the comparison below fail.
        Files.write(src.toPath(), new byte[] { 0, 1, 2, (byte) 255, 13, 10, 65 });
        File dst = new File(tmp.getRoot(), src.getName() + ".got");
        // The named connection c is reused by every tag up to close; after close, no variable c is
        // left, so StructKeyExists gives NO.
        String c = "connection=\"c\" ";
        String out = run("<cfftp action=\"open\" " + c + server + " password=\"pw\">"
                + "<cfftp action=\"putFile\" " + c + "localfile=\"" + src + "\" remotefile=\"a.bin\">"
                + "<cfftp action=\"listDir\" " + c + "directory=\"/\" name=\"l\">"
                + "<cfftp action=\"existsFile\" " + c + "remotefile=\"a.bin\"><cfset e = cfftp.returnValue>"
                + "<cfftp action=\"rename\" " + c + "existing=\"a.bin\" new=\"b.bin\">"
                + "<cfftp action=\"getFile\" " + c + "remotefile=\"b.bin\" localfile=\"" + dst + "\">"
                + "<cfftp action=\"remove\" " + c + "item=\"b.bin\">"
                + "<cfftp action=\"existsFile\" " + c + "remotefile=\"b.bin\"><cfset e = e & cfftp.returnValue>"
                + "<cftry><cfftp action=\"quote\" " + c + "actionparam=\"NOOP\"><cfset e = e & cfftp.errorCode>"
                + "<cfcatch><cfset e = e & cfcatch.message></cfcatch></cftry>"
                + "<cfftp action=\"close\" " + c + "><cfoutput query=\"l\">#name#,#length#,#isDirectory#|</cfoutput>"
                + "<cfoutput>#e#|#StructKeyExists(variables, 'c')#|</cfoutput>"
                + "<cfftp action=\"open\" " + server + " password=\"bad\" stoponerror=\"no\"><cfoutput>#cfftp.succeeded#|</cfoutput>"
                + "<cftry><cfftp action=\"listDir\" " + server + " password=\"bad\" stoponerror=\"yes\" name=\"m\" directory=\"/\">"
                + "<cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>");
        // getFile must bring back exactly the bytes putFile sent, 7 of them.
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(dst.toPath()));
        return out;
    }

    @Test
    public void ftpFromATemplate() throws Exception {
        String out = sequence("server=\"127.0.0.1\" port=\"" + ftpPort + "\" username=\"cf\"");
        // YES and NO are existsFile before and after remove; 200 is the NOOP reply code. A bad
        // password with stoponerror off only sets succeeded to NO; with stoponerror on it throws.
        assertEquals("a.bin,7,NO|YESNO200|NO|NO|An error occurred during the FTP listDir operation: 530 Authentication failed.",
                out);
    }

    @Test
    public void sftpFromATemplate() throws Exception {
        String out = sequence("secure=\"yes\" server=\"127.0.0.1\" port=\"" + sftp.getPort() + "\" username=\"cf\"");
        // Over SFTP, quote is refused, so its message takes the place of the reply code.
        assertEquals("a.bin,7,NO|YESNOAn error occurred during the FTP quote operation: The action quote is not valid"
                + " on a secure (SFTP) connection.|NO|NO|An error occurred during the FTP listDir operation: Auth fail", out);
    }

    @Test
    public void sftpGetFileOfAMissingRemoteFileKeepsTheLocalFile() throws Exception {
        File local = tmp.newFile();
        Files.write(local.toPath(), new byte[] { 1 });
        // With failifexists off and a remote file that does not exist, the failed get must leave
        // the local file as it was.
        run("<cftry><cfftp action=\"getFile\" secure=\"yes\" server=\"127.0.0.1\" port=\"" + sftp.getPort() + "\" username=\"cf\""
                + " password=\"pw\" failifexists=\"no\" remotefile=\"none.bin\" localfile=\"" + local + "\"><cfcatch></cfcatch></cftry>");
        assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(local.toPath()));
    }

    /** An error that is not the tag's own (here the request's time limit) is not swallowed. */
    @Test
    public void aTimedOutRequestStopsAtTheTag() throws Exception {
        try {
            // The 1100 ms sleep passes the 1-second limit before the tag, so cfftp must raise the
            // timeout. "went on" would show the tag ran anyway.
            assertEquals("stopped", run("<cfsetting requesttimeout=\"1\"><cfset sleep(1100)><cftry><cfftp action=\"open\""
                    + " server=\"127.0.0.1\" port=\"" + ftpPort + "\" username=\"cf\" password=\"pw\">went on"
                    + "<cfcatch type=\"RequestTimedOutException\">stopped</cfcatch></cftry>"));
        } finally {
            // Sets the time limit back to 0 so the limit from cfsetting does not reach later tests
            // in the same JVM.
            RequestMonitor.setRequestTimeout(0);
        }
    }
}

package com.adobe.coldfusion.connector.connectorinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Apache jobs of the connector installer, run through its command-line start against
 * Debian's apache2 and mod_jk, on an httpd.conf in a temp dir served on a loopback port.
 */
public class ApacheInstallerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root, conf, bin;
    private int port;
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream oldErr;

    @Before
    public void setUp() throws Exception
    {
        root = tmp.getRoot();
        // This lets users other than the owner read and enter the temp root, which apache2 needs
        // in order to serve htdocs below it.
        Files.setPosixFilePermissions(root.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
        conf = tmp.newFolder("conf");
        bin = tmp.newFolder("bin");
        // index.html is the static page that must answer 200 once httpd runs.
        Files.write(new File(tmp.newFolder("htdocs"), "index.html").toPath(), "hello".getBytes());
        // Binding port 0 finds a free loopback port; the socket closes at once so that apache2 can
        // bind the same port from httpd.conf.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = s.getLocalPort();
        }
        // bin/httpd points at the real apache2, so the installer reads a real version; writeHttpd
        // puts fixed version scripts in other bin dirs.
        Files.createSymbolicLink(new File(bin, "httpd").toPath(), new File("/usr/sbin/apache2").toPath());
        // This puts the installer's state (wsconfig/1, wsconfig/backup) under the temp root;
        // tearDown clears it.
        System.setProperty("wsconfig.dir", new File(root, "wsconfig").getPath());
        oldErr = System.err;
        // The tool's error messages go to System.err, so tests compare this buffer; tearDown
        // restores the old stream.
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void tearDown()
    {
        System.setErr(oldErr);
        System.clearProperty("wsconfig.dir");
    }

    /**
     * The script answers the installer's version query with the line it echoes, so any version can
     * be tested without that httpd.
     */
    private void writeHttpd(File dir, String script) throws Exception
    {
        File httpd = new File(dir, "httpd");
        Files.write(httpd.toPath(), script.getBytes());
        httpd.setExecutable(true);
    }

    private void writeStockConf() throws Exception
    {
        try (InputStream in = getClass().getResourceAsStream("httpd.conf"))
        {
            // The resource holds @ROOT@ and @PORT@ placeholders for this run's temp root and free
            // port.
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                .replace("@ROOT@", root.getPath()).replace("@PORT@", String.valueOf(port));
            Files.write(new File(conf, "httpd.conf").toPath(), text.getBytes());
        }
    }

    private int wsconfig(String action, File binDir)
    {
        return WSConfig.run(new String[] {"-ws", "Apache", "-dir", conf.getPath(), "-bin", binDir.getPath(),
            "-module", "/usr/lib/apache2/modules", action});
    }

    private String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private String run(String... cmd) throws Exception
    {
        // Output is read before waitFor, so a full pipe can't block the child; stderr is merged
        // into the result.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    private int status(String path) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path).openConnection();
        try
        {
            return c.getResponseCode();
        }
        finally
        {
            c.disconnect();
        }
    }

    @Test
    public void installIncludesModJkAndApacheRoutesCfmToIt() throws Exception
    {
        writeStockConf();
        assertEquals(0, wsconfig("-install", bin));
        File modJk = new File(conf, "mod_jk.conf");
        assertTrue(read(modJk).contains("JkWorkersFile \"" + root + "/wsconfig/1/workers.properties\""));
        // The Include must be the last line of httpd.conf, ending in a newline.
        assertTrue(read(new File(conf, "httpd.conf")).endsWith("Include \"" + modJk + "\"\n"));
        // without -cfide, /CFIDE is the shipped server root's
        File cfide = new File("serverroot/wwwroot/CFIDE").getAbsoluteFile();
        assertTrue(cfide.isDirectory() && read(modJk).contains("Alias /CFIDE \"" + cfide + "\""));
        String httpdConf = new File(conf, "httpd.conf").getPath();
        // "apache2 -t" only checks the syntax of the generated config, without starting a server.
        assertTrue(run("/usr/sbin/apache2", "-t", "-f", httpdConf).contains("Syntax OK"));

        // The server runs in the foreground so that this process is the server and destroy stops
        // it. Output goes to a file so the pipe never fills.
        Process httpd = new ProcessBuilder("/usr/sbin/apache2", "-f", httpdConf, "-DFOREGROUND")
            .redirectErrorStream(true).redirectOutput(new File(root, "httpd.out")).start();
        try
        {
            // This polls up to 100 times at 100 ms, about 10 s, until the port accepts
            // connections.
            for (int i = 0; i < 100; i++)
            {
                try (Socket s = new Socket("127.0.0.1", port))
                {
                    break;
                }
                catch (java.io.IOException notYet)
                {
                    Thread.sleep(100);
                }
            }
            assertEquals(200, status("/index.html"));
            // The .cfm request is routed to mod_jk, and with no server behind its worker it
            // answers 503 rather than httpd's 404.
            assertEquals(503, status("/page.cfm"));
        }
        finally
        {
            httpd.destroy();
            // The server gets 10 s to exit after destroy before it is killed forcibly.
            if (!httpd.waitFor(10, TimeUnit.SECONDS))
                httpd.destroyForcibly().waitFor();
        }
    }

    @Test
    public void removeWithBackupDropsIncludeAndKeepsModJkConf() throws Exception
    {
        writeStockConf();
        assertEquals(0, wsconfig("-install", bin));
        assertEquals(0, wsconfig("-remove", bin));
        assertFalse(read(new File(conf, "httpd.conf")).contains("mod_jk.conf"));
        assertFalse(new File(conf, "mod_jk.conf").exists());
        // On remove, mod_jk.conf is moved into wsconfig/backup/<id>, not simply deleted.
        assertTrue(read(new File(root, "wsconfig/backup/1/mod_jk.conf")).contains("LoadModule    jk_module"));
        assertFalse(new File(root, "wsconfig/1").exists());
    }

    @Test
    public void secondInstallIsRefused() throws Exception
    {
        writeStockConf();
        assertEquals(0, wsconfig("-install", bin));
        assertEquals(1, wsconfig("-install", bin));
        assertEquals("The web server is already configured for the connector.", err.toString().trim());
    }

    @Test
    public void missingHttpdConfGivesTheToolsMessage() throws Exception
    {
        assertEquals(1, wsconfig("-install", bin));
        // No httpd.conf was written, so install fails before changing anything.
        assertEquals("File not found: " + new File(conf, "httpd.conf"), err.toString().trim());
    }

    @Test
    public void apache22GetsOrderAllowDenyDirectives() throws Exception
    {
        writeStockConf();
        File oldBin = tmp.newFolder("bin22");
        writeHttpd(oldBin, "#!/bin/sh\necho 'Server version: Apache/2.2.34 (Unix)'\n");
        assertEquals(0, wsconfig("-install", oldBin));
        String modJk = read(new File(conf, "mod_jk.conf"));
        // Apache 2.2 gets Order/Deny access directives; the 2.4 "Require all" form must not
        // appear.
        assertTrue(modJk.contains("Order allow,deny\nDeny from all\n</Files>"));
        assertFalse(modJk.contains("Require all"));
    }

    @Test
    public void apache13IsNotSupported() throws Exception
    {
        writeStockConf();
        File oldBin = tmp.newFolder("bin13");
        writeHttpd(oldBin, "#!/bin/sh\necho 'Server version: Apache/1.3.42 (Unix)'\n");
        assertEquals(1, wsconfig("-install", oldBin));
        assertEquals("Web server version 1.3 is not supported. Supported versions: 2.x", err.toString().trim());
        // A refused version writes no mod_jk.conf.
        assertFalse(new File(conf, "mod_jk.conf").exists());
    }
}

package com.adobe.coldfusion.connector.connectorinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The IIS jobs of the connector installer through its command-line start, on the stand-ins of the
 * Windows pieces: an IIS machine described by a file, and an AppCmd helper script that logs its
 * arguments.
 */
public class IISInstallerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File machine, appcmdLog, ws;
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream oldErr;

    @Before
    public void setUp() throws Exception
    {
        File root = tmp.getRoot();
        // The module dir holds only the dll, which the installer copies into wsconfig/<site>.
        Files.write(new File(tmp.newFolder("dll"), "isapi_redirect.dll").toPath(), "MZ".getBytes());
        appcmdLog = new File(root, "appcmd.log");
        File script = new File(root, "appcmd.sh");
        // Each AppCmd call appends its arguments as one log line, so line n is call n+1.
        Files.write(script.toPath(), ("#!/bin/sh\necho \"$@\" >> " + appcmdLog + "\n").getBytes());
        script.setExecutable(true);
        // The field is static, so tearDown resets it to keep later tests from using this script.
        Win32Handler.appCmdExePath = script.getPath();
        machine = new File(root, "iis.properties");
        ws = new File(root, "wsconfig");
        // iis.machine names the properties file describing the IIS machine; IIS 6 writes its
        // metabase entries back into it.
        System.setProperty("iis.machine", machine.getPath());
        System.setProperty("wsconfig.dir", ws.getPath());
        oldErr = System.err;
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void tearDown()
    {
        System.setErr(oldErr);
        System.clearProperty("iis.machine");
        System.clearProperty("wsconfig.dir");
        Win32Handler.appCmdExePath = null;
    }

    private void machine(String version, boolean isapi) throws Exception
    {
        // The machine has an IIS version, two sites (1 and 2) and a flag for the ISAPI features.
        Files.write(machine.toPath(), ("version=" + version + "\nsite.1=Default Web Site\nsite.2=Intranet\nisapi=" + isapi + "\n").getBytes());
    }

    private int wsconfig(String site, String action)
    {
        return WSConfig.run(new String[] {"-ws", "IIS", "-site", site, "-module", tmp.getRoot() + "/dll",
            "-cfide", "C:/web/CFIDE", action});
    }

    private List<String> appcmd() throws Exception
    {
        return Files.readAllLines(appcmdLog.toPath());
    }

    private String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void iis10InstallRunsAppCmdAndWritesTheConnector() throws Exception
    {
        machine("10.0", true);
        assertEquals(0, wsconfig("1", "-install"));
        File dir = new File(ws, "1");
        // Bitness follows the os.arch of the running JVM.
        String bitness = System.getProperty("os.arch").contains("64") ? "bitness64" : "bitness32";
        assertEquals("-configure Default Web Site .cfm,.cfml,.cfc,.cfr,.cfswf " + dir + " C:/web/CFIDE null "
            + dir + "/isapi_redirect.dll " + bitness, appcmd().get(0));
        assertTrue(read(new File(dir, "workers.properties")).contains("worker.cfml.port=8009"));
        assertTrue(read(new File(dir, "uriworkermap.properties")).contains("/*.cfm=cfml"));
        assertTrue(read(new File(dir, "isapi_redirect.properties")).contains("worker_file=" + dir + "/workers.properties"));
        assertNotNull(new PropertyFileEditor().findEntry("IIS", "1"));
    }

    @Test
    public void iis10InstallFailsAndRecordsNothingWhenAppCmdFails() throws Exception
    {
        machine("10.0", true);
        // This overwrites the logging script so that every AppCmd call exits 1.
        Files.write(new File(Win32Handler.appCmdExePath).toPath(), "#!/bin/sh\nexit 1\n".getBytes());
        assertEquals(1, wsconfig("1", "-install"));
        assertEquals("Error while configuring connector for IIS. Make sure you have administrator privileges", err.toString().trim());
        assertNull(new PropertyFileEditor().findEntry("IIS", "1"));
    }

    @Test
    public void refreshRewritesOnlyTheWorkersFile() throws Exception
    {
        machine("10.0", true);
        assertEquals(0, wsconfig("1", "-install"));
        // A refresh with only -port rewrites workers.properties and the recorded port; the single
        // log line shows AppCmd was not called again.
        assertEquals(0, WSConfig.run(new String[] {"-ws", "IIS", "-site", "1", "-port", "8010", "-refresh", "-install"}));
        assertTrue(read(new File(ws, "1/workers.properties")).contains("worker.cfml.port=8010"));
        assertTrue(read(new File(ws, "wsconfig.properties")).contains("1.server.port=8010"));
        assertEquals(1, appcmd().size());
    }

    @Test
    public void secondInstallOfASiteIsRefused() throws Exception
    {
        machine("10.0", true);
        assertEquals(0, wsconfig("1", "-install"));
        assertEquals(1, wsconfig("1", "-install"));
        assertEquals("The web server is already configured for the connector.", err.toString().trim());
    }

    @Test
    public void iis10RemoveRunsAppCmdAndDropsTheEntry() throws Exception
    {
        machine("10.0", true);
        assertEquals(0, wsconfig("1", "-install"));
        assertEquals(0, wsconfig("1", "-remove"));
        assertTrue(appcmd().get(1).startsWith("-remove Default Web Site "));
        assertNull(new PropertyFileEditor().findEntry("IIS", "1"));
        assertFalse(new File(ws, "1").exists());
    }

    @Test
    public void iis6InstallSetsVirtualDirScriptMapFilterAndExtension() throws Exception
    {
        machine("6.0", false);
        assertEquals(0, wsconfig("1", "-install"));
        String dll = new File(ws, "1/isapi_redirect.dll").getPath();
        String mb = read(machine);
        assertTrue(mb.contains("mb/1/vdir/jakarta=" + new File(ws, "1") + "|read"));
        assertTrue(mb.contains("mb/1/scriptmap/.cfm=" + dll));
        assertTrue(mb.contains("mb/1/filter/tomcat=" + dll + "|tomcat"));
        // The space in the key is written as "\ ", as properties files escape spaces in keys.
        assertTrue(mb.contains("mb/webserviceext/Jakarta\\ Tomcat_1=" + dll + "|Macromedia Servers|MACRSRV"));
        // IIS 6 is configured through the metabase entries alone; AppCmd is never run, so no log
        // exists.
        assertFalse(appcmdLog.exists());
    }

    @Test
    public void iis6WithoutCfideUsesTheShippedOneAndRemoveClearsTheFilter() throws Exception
    {
        machine("6.0", false);
        assertEquals(0, WSConfig.run(new String[] {"-ws", "IIS", "-site", "1", "-module", tmp.getRoot() + "/dll", "-install"}));
        File cfide = new File("serverroot/wwwroot/CFIDE").getAbsoluteFile();
        // Without -cfide, the CFIDE path is the shipped server root's, both in the metabase and in
        // wsconfig.properties.
        assertTrue(cfide.isDirectory() && read(machine).contains("mb/1/vdir/CFIDE=" + cfide + "|read"));
        assertTrue(read(new File(ws, "wsconfig.properties")).contains("1.cfide=" + cfide));
        assertEquals(0, wsconfig("1", "-remove"));
        assertFalse(read(machine).contains("mb/1/filter/"));
    }

    @Test
    public void iis6SiteUnderGlobalGetsTheGlobalFilterWhenAnotherSiteGetsItsOwn() throws Exception
    {
        machine("6.0", false);
        // Site 0 installs for all sites; its filter lands on site 1 under wsconfig/1, while site 2
        // then gets its own.
        assertEquals(0, wsconfig("0", "-install"));
        assertEquals(0, wsconfig("2", "-install"));
        String mb = read(machine);
        assertTrue(mb.contains("mb/1/filter/tomcat=" + new File(ws, "1/isapi_redirect.dll") + "|tomcat"));
        assertTrue(mb.contains("mb/2/filter/tomcat=" + new File(ws, "2/isapi_redirect.dll") + "|tomcat"));
        // the all-sites removal clears the filter it put on site 1, site 2 keeps its own
        assertEquals(0, wsconfig("0", "-remove"));
        mb = read(machine);
        assertFalse(mb.contains("mb/1/filter/"));
        assertTrue(mb.contains("mb/2/filter/tomcat=" + new File(ws, "2/isapi_redirect.dll") + "|tomcat"));
    }

    @Test
    public void iis10WithoutIsapiFeaturesIsRefused() throws Exception
    {
        machine("10.0", false);
        assertEquals(1, wsconfig("1", "-install"));
        assertEquals("The ISAPI Extensions and ISAPI Filters features of IIS are not installed.", err.toString().trim());
    }

    @Test
    public void iis4IsNotSupported() throws Exception
    {
        machine("4.0", true);
        assertEquals(1, wsconfig("1", "-install"));
        // the message ends err, after the log line that java.util.logging's console handler may add
        assertTrue(err.toString().trim().endsWith(
            "Web server version 4.0 is not supported. Supported versions: 4.x, 5.x, 6.x, 7.x, 8.x, 10.x"));
    }
}

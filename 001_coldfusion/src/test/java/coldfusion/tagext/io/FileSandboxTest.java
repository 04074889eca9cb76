package coldfusion.tagext.io;

import static org.junit.Assert.assertEquals;

import coldfusion.security.SecurityManager;
import coldfusion.server.ConfigMap;
import coldfusion.server.Main;
import coldfusion.server.ServiceFactory;
import coldfusion.util.PasswordUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Policy;
import java.security.URIParameter;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.LogManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Checks on the started server: the file functions are refused outside the paths a sandbox allows;
 * an application's in-memory file system has the size its settings give, or is off.
 */
public class FileSandboxTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every call touches a path under o, which is outside the sandbox. The copies go both ways
     * between o and the sandbox folder i.
     */
    private static final String[] CALLS = { "FileExists(o & 'x.txt')", "FileRead(o & 'x.txt')", "FileReadBinary(o & 'x.txt')",
        "FileWrite(o & 'w.txt', 'a')", "FileAppend(o & 'x.txt', 'a')", "FileCopy(o & 'x.txt', i & 'c.txt')",
        "FileCopy(i & 't.cfm', o & 'c.txt')", "FileMove(o & 'x.txt', i & 'm.txt')", "FileDelete(o & 'x.txt')",
        "FileOpen(o & 'x.txt')", "FileSetAccessMode(o & 'x.txt', '644')", "FileSetAttribute(o & 'x.txt', 'readonly')",
        "FileSetLastModified(o & 'x.txt', Now())", "GetFileInfo(o & 'x.txt')", "DirectoryCreate(o & 'n')",
        "DirectoryDelete(o & 'd')", "DirectoryExists(o & 'd')", "DirectoryList(o)", "DirectoryRename(o & 'd', o & 'e')",
        "DirectoryCopy(o & 'd', i & 'e')", "GetTempFile(o, 'p')",
        "GetProfileSections(o & 't.ini')", "GetFreeSpace(o)", "GetTotalSpace(o)", "IsPDFFile(o & 'x.txt')" };

    @Test
    public void fileFunctionsAreRefusedOutsideTheSandboxPaths() throws Exception {
        File root = tmp.newFolder("serverroot");
        File lib = new File(root, "lib");
        lib.mkdirs();
        // Copies serverroot/lib, including coldfusion.policy, from the working directory into the
        // temp server root.
        for (File f : new File("serverroot/lib").listFiles()) {
            Files.copy(f.toPath(), new File(lib, f.getName()).toPath());
        }
        File web = tmp.newFolder("web");
        File sand = new File(web, "sand");
        File out = new File(web, "out");
        new File(out, "d").mkdirs();
        sand.mkdirs();
        Files.write(new File(out, "x.txt").toPath(), "x".getBytes());
        Files.write(new File(out, "t.ini").toPath(), "[s]\nk=v\n".getBytes());
        // Writing and reading inside the sandbox must still work, which gives the leading "in".
        StringBuilder page = new StringBuilder("<cfset o = '" + out.getCanonicalPath() + "/'><cfset i = '" + sand.getCanonicalPath() + "/'>"
                + "<cfset FileWrite(i & 'in.txt', 'in')><cfoutput>#FileRead(i & 'in.txt')#</cfoutput>");
        for (String call : CALLS) {
            // A call that runs prints |name. An access-denied error prints nothing, and any other
            // error prints its message. So "in|YES|[]" means every call was refused.
            page.append("<cftry><cfset r = ").append(call).append("><cfoutput>|").append(call.substring(0, call.indexOf('(')))
                    .append("</cfoutput><cfcatch><cfoutput>#Find('access denied', cfcatch.message) ? '' : '|' & cfcatch.message#</cfoutput></cfcatch></cftry>");
        }
        // SetProfileString gives its error as its result, GetProfileString logs it and gives ""
        page.append("<cfoutput>|#SetProfileString(o & 't.ini', 's', 'k', 'w') CONTAINS 'access denied'#|[#GetProfileString(o & 't.ini', 's', 'k')#]</cfoutput>");
        // The page sits inside the sandbox folder, so the sandbox applies to it.
        Files.write(new File(sand, "t.cfm").toPath(), page.toString().getBytes());
        File ram = new File(web, "ram");
        new File(ram, "off").mkdirs();
        Files.write(new File(ram, "Application.cfc").toPath(), ("component { this.name = 'ramapp';"
                + " this.inmemoryfilesystem.enabled = true; this.inmemoryfilesystem.size = 1; }").getBytes());
        Files.write(new File(ram, "off/Application.cfc").toPath(), "component { this.name = 'ramoff'; this.inmemoryfilesystem.enabled = false; }".getBytes());
        String ramPage = "<cftry><cfset FileWrite('ram:///r/%s.txt', RepeatString('x', %d))><cfoutput>written</cfoutput>"
                + "<cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry><cfoutput>|#GetVFSMetaData('ram').limit#</cfoutput>";
        Files.write(new File(ram, "t.cfm").toPath(), String.format(ramPage, "big", 1100000).getBytes());
        Files.write(new File(ram, "off/t.cfm").toPath(), String.format(ramPage, "small", 1).getBytes());
        // Clears the PasswordUtils instance so the started server builds its own. The old one is
        // restored in finally.
        Field passwords = PasswordUtils.class.getDeclaredField("instance");
        passwords.setAccessible(true);
        Object previousPasswords = passwords.get(null);
        passwords.set(null, null);
        Policy previous = Policy.getPolicy();
        // Uses the copied server policy. The previous policy is restored in finally.
        Policy.setPolicy(Policy.getInstance("JavaPolicy", new URIParameter(new File(lib, "coldfusion.policy").toURI())));
        int port;
        // Port 0 picks a free port. The socket is closed before the server binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Main server = new Main(port, web, root);
        server.start();
        try {
            SecurityManager security = (SecurityManager) ServiceFactory.getSecurityService();
            String folder = sand.getCanonicalPath();
            Vector permissions = new Vector();
            // All functions are allowed, so only the file permission restricts the page.
            permissions.add(permission("coldfusion.runtime.FunctionPermission", "*", null));
            // "-" covers every file below the folder at any depth, and only read, write and delete
            // are granted there.
            permissions.add(permission("java.io.FilePermission", folder + File.separator + "-", "read,write,delete"));
            ConfigMap sandbox = new ConfigMap();
            sandbox.put(folder, permissions);
            ConfigMap contexts = new ConfigMap();
            // The sandbox is keyed by its folder.
            contexts.put(folder, sandbox);
            ConfigMap config = (ConfigMap) security.getSettings();
            config.put("contexts", contexts);
            config.put("sbs.security.enabled", Boolean.TRUE);
            security.setSettings(config);
            security.store();
            assertEquals("in|YES|[]", get(port, "/sand/t.cfm"));
            assertEquals("An error occurred when performing the file operation write on the file ram:///r/big.txt.|1048576",
                    get(port, "/ram/t.cfm"));
            assertEquals("An error occurred when performing the file operation resolve on the file ram:///r/small.txt.|0",
                    get(port, "/ram/off/t.cfm"));
        } finally {
            // Clears any security manager set while the sandbox was on, so later tests run without
            // one.
            System.setSecurityManager(null);
            Policy.setPolicy(previous);
            server.stop();
            passwords.set(null, previousPasswords);
            // Reloads the default logging configuration and clears the services the server set, so
            // the next test builds its own.
            LogManager.getLogManager().readConfiguration();
            ServiceFactory.setRuntimeService(null);
            ServiceFactory.setSecurityService(null);
            ServiceFactory.setSchedulerService(null);
            ServiceFactory.setLoggingService(null);
        }
    }

    private static String get(int port, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Error statuses are read from the error stream, because getInputStream throws for them.
        return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The action is left out when null, as for FunctionPermission.
     */
    private static Map permission(String type, String target, String action) {
        Map m = new HashMap();
        m.put("class", type);
        m.put("target", target);
        if (action != null) {
            m.put("action", action);
        }
        return m;
    }
}

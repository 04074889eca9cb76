package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.OrderedProperties;
import com.adobe.coldfusion.connector.util.RB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * What the web-server installers share: the web server's version, its settings (wsInfo), the
 * application server the connector forwards to (jrunInfo: host and port of its AJP listener),
 * and the connector directory with its workers, mount and readme files.
 */
public abstract class WebServerInstaller
{
    /**
     * Both workers.properties and every uriworkermap line name this worker, so the two files must
     * agree on it.
     */
    static final String WORKER_NAME = "cfml";

    protected String supportedVersionStr;
    protected int wsMajorVer;
    protected int wsMinorVer;
    protected String wsVersionStr;
    protected WebServerInfo wsInfo;
    protected OrderedProperties jrunInfo;

    public abstract void installConnector() throws Exception;

    public abstract void removeConnector() throws Exception;

    /**
     * Makes the connector directory: the first numbered subdirectory of CIUtil.getJRunDir() that
     * does not exist yet. It becomes wsInfo's connector directory.
     */
    File createAppServerWsDir() throws ConnectorInstallerException
    {
        File dir;
        int n = 1;
        // Numbering starts at 1 and takes the first gap: with 1, 2 and 4 present, the new
        // directory is 3.
        while ((dir = new File(CIUtil.getJRunDir(), String.valueOf(n))).exists())
            n++;
        // mkdirs also creates the wsconfig folder on a first install.
        if (!dir.mkdirs())
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.CreateDirErr", dir));
        wsInfo.setAppServerWebServerDir(dir);
        CIUtil.logDebug(RB.getString(this, "ConnectorInstaller.WriteFile", dir));
        return dir;
    }

    /**
     * Writes workers.properties (one AJP worker for jrunInfo's host and port) and, unless its path
     * is empty, uriworkermap.properties (each of wsInfo's mapped extensions to that worker).
     */
    void writeConnectorPropertiesFile(String workers, String uriworkermap) throws ConnectorInstallerException
    {
        OrderedProperties w = new OrderedProperties();
        // OrderedProperties keeps insertion order, so this order is the file's line order.
        w.setProperty("worker.list", WORKER_NAME);
        w.setProperty("worker." + WORKER_NAME + ".type", "ajp13");
        // jrunInfo must hold host and port. A null value makes put throw NullPointerException.
        w.setProperty("worker." + WORKER_NAME + ".host", jrunInfo.getProperty("host"));
        w.setProperty("worker." + WORKER_NAME + ".port", jrunInfo.getProperty("port"));
        writeRedirectFile(workers, w);
        // An empty path writes workers.properties only. A null path throws here.
        if (uriworkermap.length() > 0)
        {
            OrderedProperties m = new OrderedProperties();
            StringTokenizer st = new StringTokenizer(wsInfo.getAllMappings(), ",");
            while (st.hasMoreTokens())
                m.setProperty("/*" + st.nextToken().trim(), WORKER_NAME);
            writeRedirectFile(uriworkermap, m);
        }
    }

    /**
     * The settings of the IIS redirector (isapi_redirect.properties).
     */
    OrderedProperties getRedirectorProperties(String extensionUri, String logFile, String workers,
                                              String uriworkermap, String iprestriction)
    {
        OrderedProperties p = new OrderedProperties();
        p.setProperty("extension_uri", extensionUri);
        p.setProperty("log_file", logFile);
        p.setProperty("log_level", "info");
        p.setProperty("worker_file", workers);
        p.setProperty("worker_mount_file", uriworkermap);
        p.setProperty("iprestriction_file", iprestriction);
        return p;
    }

    /**
     * Writes props as "name=value" lines, in their order.
     */
    void writeRedirectFile(String path, OrderedProperties props) throws ConnectorInstallerException
    {
        // FileWriter truncates an existing file and uses the platform charset. Values are written
        // raw, not escaped as Properties.store would, so Windows backslashes stay single.
        try (PrintWriter writer = new PrintWriter(new FileWriter(path)))
        {
            for (Enumeration e = props.keys(); e.hasMoreElements(); )
            {
                String name = (String)e.nextElement();
                writer.println(name + "=" + props.getProperty(name));
            }
        }
        catch (IOException io)
        {
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.CommitFileErr", path));
        }
        CIUtil.logDebug(RB.getString(this, "ConnectorInstaller.WriteFile", path));
    }

    /**
     * Writes README.txt in the connector directory: which web server it serves and since when.
     */
    void createReadmeFile() throws ConnectorInstallerException
    {
        File readme = new File(wsInfo.getAppServerWebServerDir(), "README.txt");
        try (PrintWriter writer = new PrintWriter(new FileWriter(readme)))
        {
            // MessageFormat formats the date in the default locale.
            writer.println(RB.getString(this, "CI.ReadmeText", wsInfo.getWebServerDisplay(), new Date()));
        }
        catch (IOException io)
        {
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.CommitFileErr", readme));
        }
    }

    /**
     * Removes the connector directory. With backup it is moved to backup/<name> under
     * CIUtil.getJRunDir() (replacing an older backup of that name), which is returned; otherwise
     * it is deleted and null is returned.
     */
    File removeAppServerWsDir(boolean backup) throws ConnectorInstallerException
    {
        // The connector directory must already be set, by createAppServerWsDir or from the
        // registry.
        File dir = wsInfo.getAppServerWebServerDir();
        if (!backup)
        {
            deleteTree(dir);
            return null;
        }
        File backupDir = new File(new File(CIUtil.getJRunDir(), "backup"), dir.getName());
        // The old backup of the same name is cleared first so the rename has an empty target.
        deleteTree(backupDir);
        // The backup folder must exist before renameTo can move anything into it.
        backupDir.getParentFile().mkdirs();
        // A connector directory that is already gone still yields an empty backup directory, so
        // the caller always gets a File back. A failed rename, e.g. across file systems, leaves
        // the directory in place.
        if (dir.exists() ? !dir.renameTo(backupDir) : !backupDir.mkdirs())
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.CreateDirErr", backupDir));
        CIUtil.logDebug(RB.getString(this, "ConnectorInstaller.WriteFile", backupDir));
        return backupDir;
    }

    private void deleteTree(File f)
    {
        // listFiles is null for a plain file or a missing path, which ends the recursion. Delete
        // failures are ignored, so a locked file keeps its parents in place.
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteTree(c);
        f.delete();
    }

    /**
     * The state of a Windows service, from the service manager's "sc query" and "sc qc". Elsewhere,
     * or when sc cannot be run, the state is unknown: neither started, stopped nor disabled.
     */
    WebServerState getNTServiceState(String serviceName)
    {
        // Non-Windows systems return unknown without running anything.
        if (!System.getProperty("os.name").startsWith("Windows"))
            return new WebServerState(null, false);
        String state = scField(serviceName, "query", "STATE");
        String startType = scField(serviceName, "qc", "START_TYPE");
        return new WebServerState(state, "DISABLED".equals(startType));
    }

    /**
     * The word after the number in sc's "FIELD : 4  RUNNING" line, or null.
     */
    private String scField(String serviceName, String command, String field)
    {
        try
        {
            // Merging stderr leaves only one stream to read, so the process cannot block on a full
            // error pipe.
            Process p = new ProcessBuilder("sc", command, serviceName).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream())))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // ':' is a separator too, so "STATE : 4  RUNNING" splits into STATE, 4 and
                    // RUNNING. The number is skipped and the word returned.
                    StringTokenizer st = new StringTokenizer(line, " :\t");
                    // Only the first line with the field counts.
                    if (st.countTokens() >= 3 && st.nextToken().equals(field))
                    {
                        st.nextToken();
                        return st.nextToken();
                    }
                }
            }
        }
        catch (IOException io)
        {
            // When sc cannot be started, this is logged at debug level and the field reads as
            // unknown.
            CIUtil.logDebug(io.toString());
        }
        return null;
    }
}

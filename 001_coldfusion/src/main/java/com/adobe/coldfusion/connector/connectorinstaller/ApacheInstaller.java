package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.OrderedProperties;
import com.adobe.coldfusion.connector.util.RB;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Installs the connector (mod_jk) into an Apache httpd: wsInfo's web-server directory holds
 * httpd.conf, its bin directory the httpd binary, and its resource path mod_jk.so.
 */
public class ApacheInstaller extends WebServerInstaller
{
    private static final String VERSIONS_SUPPORTED = "2.x";
    private static final String CONNECTOR = "mod_jk.so";
    private static final Pattern VERSION = Pattern.compile("Apache/(\\d+)\\.(\\d+)");

    ApacheInstaller()
    {
        supportedVersionStr = VERSIONS_SUPPORTED;
    }

    static int getMajorVersion(String binPath) throws ConnectorInstallerException
    {
        return Integer.parseInt(getVersion(binPath).group(1));
    }

    static int getMinorVersion(String binPath) throws ConnectorInstallerException
    {
        return Integer.parseInt(getVersion(binPath).group(2));
    }

    /**
     * Runs "httpd -v" from binPath and finds "Apache/major.minor" in what it prints.
     */
    private static Matcher getVersion(String binPath) throws ConnectorInstallerException
    {
        String httpd = new File(binPath, "httpd").getPath();
        try
        {
            Process p = new ProcessBuilder(httpd, "-v").redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream())))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    Matcher m = VERSION.matcher(line);
                    if (m.find())
                        return m;
                }
            }
        }
        catch (IOException io)
        {
            // reported below
        }
        throw new ConnectorInstallerException(RB.getString(ApacheInstaller.class, "ConnectorInstaller.VersionErr", httpd));
    }

    public boolean isValidVersion() throws ConnectorInstallerException
    {
        wsMajorVer = getMajorVersion(wsInfo.getWebServerBinDir());
        wsMinorVer = getMinorVersion(wsInfo.getWebServerBinDir());
        wsVersionStr = wsMajorVer + "." + wsMinorVer;
        return wsMajorVer == 2;
    }

    private ApacheConfEditor getEditor() throws ConnectorInstallerException
    {
        return new ApacheConfEditor(new File(wsInfo.getWebServerDir(), "httpd.conf"), true, wsInfo.getWebServerBinDir());
    }

    /**
     * Makes a connector directory with mod_jk.so, workers.properties and uriworkermap.properties,
     * writes mod_jk.conf beside httpd.conf, includes it there and records the entry.
     */
    public void installConnector() throws Exception
    {
        ApacheConfEditor editor = getEditor();
        if (!isValidVersion())
            throw new WSVersionNotSupportedException(RB.getString(this, "ConnectorInstaller.WSVersionNotSupported", wsVersionStr, supportedVersionStr));
        PropertyFileEditor propEditor = new PropertyFileEditor();
        if (editor.readApacheFile() || propEditor.findEntry(wsInfo) != null)
            throw new ConnectorInstallerException(RB.getString(this, "CI.WebServerAlreadyConfigured"));
        if (wsInfo.getCFIDEpath().length() == 0)
            wsInfo.setCFIDEpath(CIUtil.getCFIDEDir());

        File dir = createAppServerWsDir();
        String connectorPath = dir + File.separator + CONNECTOR;
        CIUtil.extractConnector(wsInfo.getResourcePath() + CONNECTOR, connectorPath, wsInfo.isForcedExtract());
        String workers = dir + File.separator + "workers.properties";
        String uriworkermap = dir + File.separator + "uriworkermap.properties";
        writeConnectorPropertiesFile(workers, uriworkermap);

        OrderedProperties props = new OrderedProperties();
        props.setProperty("sofile", connectorPath);
        props.setProperty("wokerfile", workers);
        props.setProperty("uriworkermapfile", uriworkermap);
        props.setProperty("LogFile", dir + File.separator + "mod_jk.log");
        props.setProperty("shmFile", dir + File.separator + "jk_shm");
        props.setProperty("LogLevel", "info");
        props.setProperty("LogStampFormat", "[%a %b %d %H:%M:%S %Y] ");
        props.setProperty("CFIDEpath", wsInfo.getCFIDEpath());
        editor.insert(props);
        createReadmeFile();

        propEditor.updateEntry(dir.getName(), wsInfo, jrunInfo);
        propEditor.writePropertyFile();
    }

    /**
     * Drops the Include line from httpd.conf, moves the connector directory to the backup folder
     * with mod_jk.conf in it, deletes mod_jk.conf and removes the entry.
     */
    public void removeConnector() throws Exception
    {
        ApacheConfEditor editor = getEditor();
        PropertyFileEditor propEditor = new PropertyFileEditor();
        WebServerInfo oldWsInfo = propEditor.findEntry(wsInfo);
        if (!editor.readApacheFile() && oldWsInfo == null)
            throw new ConnectorInstallerException(RB.getString(this, "CI.WebServerNotConfigured", wsInfo.getWebServerDisplay()));
        File backupDir = null;
        if (oldWsInfo != null)
        {
            wsInfo.setAppServerWebServerDir(oldWsInfo.getAppServerWebServerDir());
            backupDir = removeAppServerWsDir(true);
        }
        editor.remove(true, backupDir == null ? null : backupDir.getPath());
        if (oldWsInfo != null)
        {
            propEditor.removeEntry(oldWsInfo.getAppServerWebServerDir().getName());
            propEditor.writePropertyFile();
        }
    }
}

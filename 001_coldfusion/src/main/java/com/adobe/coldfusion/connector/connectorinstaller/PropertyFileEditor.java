package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.OrderedProperties;
import com.adobe.coldfusion.connector.util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The connector registry, wsconfig.properties in CIUtil.getJRunDir(). Each installed connector is
 * an entry named by its connector directory (a subdirectory of the same folder), stored as
 * "key.name=value" lines: the web server, its directory or site, and the settings it was
 * installed with, including the application server it forwards to ("key.server.*").
 */
public class PropertyFileEditor
{
    /**
     * The path is fixed when the editor is made, so a later change of wsconfig.dir does not move
     * this editor's file.
     */
    private final File propFile = new File(CIUtil.getJRunDir(), "wsconfig.properties");
    private final Properties props = new Properties();

    public PropertyFileEditor() throws ConnectorInstallerException
    {
        // A missing file is an empty registry. Only writePropertyFile creates it.
        if (propFile.exists())
        {
            try (InputStream in = new FileInputStream(propFile))
            {
                props.load(in);
            }
            catch (IOException io)
            {
                throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.LoadFileErr", propFile));
            }
        }
    }

    public WebServerInfo findEntry(WebServerInfo wsInfo)
    {
        return findEntry(wsInfo.getWebServer(), wsInfo.getWebServerDir());
    }

    /**
     * The entry of the given web server and directory or site, or null.
     */
    public WebServerInfo findEntry(String webServer, String webServerDir)
    {
        // Entries are found through their ".webserver" line; a key without one is never matched.
        // The server name matches ignoring case, the directory or site only exactly: "iis" finds
        // an entry stored as "IIS" for site "1", but "/etc/httpd" does not match "/etc/httpd/".
        for (String name : props.stringPropertyNames())
        {
            if (!name.endsWith(".webserver"))
                continue;
            String key = name.substring(0, name.length() - ".webserver".length());
            if (webServer.equalsIgnoreCase(props.getProperty(name))
                && webServerDir.equals(props.getProperty(key + ".dir")))
                return toInfo(key);
        }
        return null;
    }

    private WebServerInfo toInfo(String key)
    {
        WebServerInfo info = new WebServerInfo();
        info.setWebServer(props.getProperty(key + ".webserver"));
        info.setWebServerDir(props.getProperty(key + ".dir"));
        info.setWebServerBinDir(props.getProperty(key + ".bin"));
        info.setAllMappings(props.getProperty(key + ".mappings"));
        info.setCFIDEpath(props.getProperty(key + ".cfide"));
        // A missing flag parses as false.
        info.setUseIISFilter(Boolean.parseBoolean(props.getProperty(key + ".useiisfilter")));
        info.setBitnessValue(props.getProperty(key + ".bitness"));
        // The connector directory is not stored but rebuilt from the key, so the key must stay
        // that directory's name.
        info.setAppServerWebServerDir(new File(CIUtil.getJRunDir(), key));
        return info;
    }

    public void updateEntry(String key, WebServerInfo wsInfo, OrderedProperties jrunInfo)
    {
        // Removing first drops names the new settings no longer set, such as an old ".bin" or
        // ".server.*" line.
        removeEntry(key);
        props.setProperty(key + ".webserver", wsInfo.getWebServer());
        props.setProperty(key + ".dir", wsInfo.getWebServerDir());
        if (wsInfo.getWebServerBinDir() != null)
            props.setProperty(key + ".bin", wsInfo.getWebServerBinDir());
        props.setProperty(key + ".mappings", wsInfo.getAllMappings());
        // Properties rejects null values, so a null CFIDE path is stored as "". The web server,
        // dir and mappings have no such guard and must be non-null.
        props.setProperty(key + ".cfide", wsInfo.getCFIDEpath() == null ? "" : wsInfo.getCFIDEpath());
        props.setProperty(key + ".useiisfilter", String.valueOf(wsInfo.getUseIISFilter()));
        if (wsInfo.getBitnessValue() != null)
            props.setProperty(key + ".bitness", wsInfo.getBitnessValue());
        for (Enumeration e = jrunInfo.keys(); e.hasMoreElements(); )
        {
            String name = (String)e.nextElement();
            props.setProperty(key + ".server." + name, jrunInfo.getProperty(name));
        }
    }

    public void removeEntry(String key)
    {
        // stringPropertyNames returns a set not backed by props, so removing while iterating is
        // allowed. The dot is part of the prefix: key "1" removes "1.dir" but not "10.dir".
        for (String name : props.stringPropertyNames())
            if (name.startsWith(key + "."))
                props.remove(name);
    }

    public void writePropertyFile() throws ConnectorInstallerException
    {
        // Creates the wsconfig folder on a first install. Its result is unchecked, so a failure
        // shows up as the write error below.
        propFile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(propFile))
        {
            // store writes in hash order with escaping and a timestamp comment line, so the file's
            // line order is not kept.
            props.store(out, "Connectors installed by the connector installer");
        }
        catch (IOException io)
        {
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.CommitFileErr", propFile));
        }
    }
}

package com.adobe.coldfusion.connector.connectorinstaller;

import java.io.File;
import java.util.Vector;

/**
 * The installer's settings for one web server: which server, where it is (Apache: the directory
 * of httpd.conf; IIS: the site number, "0" for all sites), the connector directory, the mapped
 * extensions, the CFIDE path and the flags of a run.
 */
public class WebServerInfo
{
    private String webServer;
    private String webServerDir;
    private String webServerBinDir;
    private String platform;
    private boolean ws32;
    private String bitnessValue;
    private File appServerWebServerDir;
    /**
     * The default when neither the registry nor another setter gives mappings.
     * writeConnectorPropertiesFile splits it at commas and trims each part.
     */
    private String allMappings = ".cfm,.cfml,.cfc,.cfr,.cfswf";
    /**
     * Empty means no CFIDE path is given. The registry stores it this way too.
     */
    private String CFIDEpath = "";
    private boolean useIISFilter;
    private boolean refresh;
    private boolean forcedExtract;
    /**
     * Empty until -module sets it; after that it ends in a separator.
     */
    private String resourcePath = "";

    public String getWebServer()
    {
        return webServer;
    }

    public void setWebServer(String webServer)
    {
        this.webServer = webServer;
    }

    /**
     * The web server's name with its directory or site, for messages.
     */
    public String getWebServerDisplay()
    {
        // For example "IIS (1)" or "Apache (/etc/httpd/conf)". An unset part shows as "null".
        return webServer + " (" + webServerDir + ")";
    }

    public String getWebServerDir()
    {
        return webServerDir;
    }

    public void setWebServerDir(String webServerDir)
    {
        this.webServerDir = webServerDir;
    }

    public String getWebServerBinDir()
    {
        return webServerBinDir;
    }

    public void setWebServerBinDir(String webServerBinDir)
    {
        this.webServerBinDir = webServerBinDir;
    }

    public String getPlatform()
    {
        return platform;
    }

    public void setPlatform(String platform)
    {
        this.platform = platform;
    }

    /** True when a 32-bit web server runs on a 64-bit platform. */
    public boolean isWS32()
    {
        return ws32;
    }

    public String getBitnessValue()
    {
        return bitnessValue;
    }

    public void setBitnessValue(String bitnessValue)
    {
        this.bitnessValue = bitnessValue;
    }

    public File getAppServerWebServerDir()
    {
        return appServerWebServerDir;
    }

    public void setAppServerWebServerDir(File appServerWebServerDir)
    {
        this.appServerWebServerDir = appServerWebServerDir;
    }

    /** The mapped extensions, comma separated, e.g. ".cfm,.cfc". */
    public String getAllMappings()
    {
        return allMappings;
    }

    public void setAllMappings(String allMappings)
    {
        this.allMappings = allMappings;
    }

    public String getCFIDEpath()
    {
        return CFIDEpath;
    }

    public void setCFIDEpath(String CFIDEpath)
    {
        this.CFIDEpath = CFIDEpath;
    }

    public boolean getUseIISFilter()
    {
        return useIISFilter;
    }

    public void setUseIISFilter(boolean useIISFilter)
    {
        this.useIISFilter = useIISFilter;
    }

    /** A refresh rewrites the workers file of an installed connector. */
    public boolean isRefresh()
    {
        return refresh;
    }

    public void setRefresh(boolean refresh)
    {
        this.refresh = refresh;
    }

    /** A forced extract overwrites a connector binary already in place. */
    public boolean isForcedExtract()
    {
        return forcedExtract;
    }

    /** Where the connector binaries are copied from: a directory path ending in a separator. */
    public String getResourcePath()
    {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath)
    {
        this.resourcePath = resourcePath;
    }

    /**
     * Joins the elements with delim, none leading or trailing: [".cfm", ".cfc"] with "," gives
     * ".cfm,.cfc". An empty vector gives "".
     */
    public String vectorToString(Vector v, String delim)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.size(); i++)
        {
            if (i > 0)
                sb.append(delim);
            sb.append(v.elementAt(i));
        }
        return sb.toString();
    }
}

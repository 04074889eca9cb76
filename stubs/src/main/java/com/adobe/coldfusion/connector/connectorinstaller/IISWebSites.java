// Stand-in for the Windows IIS bridge's list of IIS web sites and the IIS version. There is no IIS
// here: the machine is described by a properties file named by the system property iis.machine,
// with "version" (e.g. 6.0 or 10.0) and "site.<number>=<name>" lines; with no file there is no IIS
// (version 0.0, no sites). Which sites carry the connector comes from the connector registry the
// caller passes in (001's PropertyFileEditor, reached by its findEntry(String, String) because
// stubs cannot name 001's classes).
package com.adobe.coldfusion.connector.connectorinstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;

public class IISWebSites
{
    private final ArrayList configured = new ArrayList();
    private final ArrayList unconfigured = new ArrayList();
    private final ArrayList globalLevelConfigured = new ArrayList();
    private final boolean globalSiteConfigured;

    /**
     * Sorts the machine's sites by the registry: a site with its own entry, or covered by the
     * entry for all sites ("0"), is configured; covered only by "0", it is configured at global
     * level. With includeGlobal the pseudo-site "All" is listed too.
     */
    public IISWebSites(Object propEditor, boolean includeGlobal)
    {
        globalSiteConfigured = hasEntry(propEditor, "0");
        TreeMap sites = sites();
        if (includeGlobal)
            sites.put("0", getSiteName("0"));
        for (Object key : sites.keySet())
        {
            WebSite site = new WebSite((String)sites.get(key), (String)key);
            boolean own = hasEntry(propEditor, (String)key);
            if (own || globalSiteConfigured)
                configured.add(site);
            else
                unconfigured.add(site);
            if (!own && globalSiteConfigured && !site.isGlobalSite())
                globalLevelConfigured.add(site);
        }
    }

    private static boolean hasEntry(Object propEditor, String siteNum)
    {
        try
        {
            return propEditor.getClass().getMethod("findEntry", String.class, String.class)
                .invoke(propEditor, "IIS", siteNum) != null;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalArgumentException("not a connector registry: " + propEditor, e);
        }
    }

    static Properties machine()
    {
        Properties p = new Properties();
        String path = System.getProperty("iis.machine");
        if (path != null && new File(path).exists())
        {
            try (InputStream in = new FileInputStream(path))
            {
                p.load(in);
            }
            catch (IOException e)
            {
                throw new IllegalStateException("cannot read " + path, e);
            }
        }
        return p;
    }

    /** Site number to site name, from the machine file. */
    private static TreeMap sites()
    {
        TreeMap sites = new TreeMap();
        Properties p = machine();
        for (String name : p.stringPropertyNames())
            if (name.startsWith("site."))
                sites.put(name.substring(5), p.getProperty(name));
        return sites;
    }

    public static String getIISVersionStr()
    {
        return machine().getProperty("version", "0.0");
    }

    public static int getIISMajorVer()
    {
        return Integer.parseInt(getIISVersionStr().split("\\.")[0]);
    }

    public static int getIISMinorVer()
    {
        String[] v = getIISVersionStr().split("\\.");
        return v.length > 1 ? Integer.parseInt(v[1]) : 0;
    }

    public static boolean isIIS6()
    {
        return getIISMajorVer() == 6;
    }

    /** The site's name; "All" for the pseudo-site "0"; null for a site the machine lacks. */
    public static String getSiteName(String siteNum)
    {
        return siteNum.equals("0") ? "All" : (String)sites().get(siteNum);
    }

    public ArrayList getConfigured()
    {
        return configured;
    }

    public ArrayList getUnconfigured()
    {
        return unconfigured;
    }

    public ArrayList getGlobalLevelConfigured()
    {
        return globalLevelConfigured;
    }

    public boolean isConfiguredUnderGlobal(String siteNum)
    {
        for (Object site : globalLevelConfigured)
            if (((WebSite)site).getMetabaseKey().equals(siteNum))
                return true;
        return false;
    }

    public boolean isGlobalSiteConfigured()
    {
        return globalSiteConfigured;
    }
}

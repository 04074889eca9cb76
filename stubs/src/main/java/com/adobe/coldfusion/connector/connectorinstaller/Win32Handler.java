// Stand-in for the Windows IIS bridge (native calls into the IIS metabase and the Windows service
// manager). It keeps the metabase settings and service states it is asked to change in the
// machine file that IISWebSites reads (system property iis.machine), as "mb/<site>/..." and
// "service.<name>" lines, and answers from them: a site the machine lacks gives -1, clearing
// something that is not there gives 1, a change gives 0. "isapi=true" in the file says the ISAPI
// extension and filter features are installed; "appcmd" names the AppCmd helper.
package com.adobe.coldfusion.connector.connectorinstaller;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

public class Win32Handler
{
    public static String appCmdExePath = IISWebSites.machine().getProperty("appcmd");

    private final Properties mb = IISWebSites.machine();

    private void save()
    {
        String path = System.getProperty("iis.machine");
        if (path == null)
            return;
        try (OutputStream out = new FileOutputStream(path))
        {
            mb.store(out, "IIS machine of the Win32Handler stand-in");
        }
        catch (IOException e)
        {
            throw new IllegalStateException("cannot write " + path, e);
        }
    }

    /** "/1" -> "mb/1/", or null when the machine has no such site ("/0" is all sites). */
    private String site(String siteArg)
    {
        String num = siteArg.substring(1);
        return num.equals("0") || mb.getProperty("site." + num) != null ? "mb/" + num + "/" : null;
    }

    private int set(String siteArg, String name, String value)
    {
        String site = site(siteArg);
        if (site == null)
            return -1;
        mb.setProperty(site + name, value);
        save();
        return 0;
    }

    private int clear(String siteArg, String name)
    {
        String site = site(siteArg);
        if (site == null)
            return -1;
        if (mb.remove(site + name) == null)
            return 1;
        save();
        return 0;
    }

    public boolean checkWindowsOptions()
    {
        return Boolean.parseBoolean(mb.getProperty("isapi"));
    }

    public int setIISJrunFilter(String siteArg, String name, String desc, String dllPath)
    {
        return set(siteArg, "filter/" + name, dllPath + "|" + desc);
    }

    public int clearIISJrunFilter(String siteArg, String name)
    {
        return clear(siteArg, "filter/" + name);
    }

    public int setIISJrunVirtualDir(String siteArg, String alias, String dir, boolean readAccess)
    {
        return set(siteArg, "vdir/" + alias, dir + (readAccess ? "|read" : ""));
    }

    public boolean isIISJrunVirtualDir(String siteArg, String alias)
    {
        String site = site(siteArg);
        return site != null && mb.getProperty(site + "vdir/" + alias) != null;
    }

    public int clearIISJrunVirtualDir(String siteArg, String alias)
    {
        return clear(siteArg, "vdir/" + alias);
    }

    public int addDefaultDocument(String siteArg, String document)
    {
        String site = site(siteArg);
        if (site == null)
            return -1;
        ArrayList docs = docs(site);
        if (docs.contains(document))
            return 1;
        docs.add(0, document);
        return set(siteArg, "defaultdoc", String.join(",", docs));
    }

    public int removeDefaultDocument(String siteArg, String document)
    {
        String site = site(siteArg);
        if (site == null)
            return -1;
        ArrayList docs = docs(site);
        if (!docs.remove(document))
            return 1;
        return set(siteArg, "defaultdoc", String.join(",", docs));
    }

    private ArrayList docs(String site)
    {
        String docs = mb.getProperty(site + "defaultdoc", "");
        return new ArrayList(docs.length() == 0 ? Arrays.asList() : Arrays.asList(docs.split(",")));
    }

    /** Each of the comma-separated extensions is mapped to dllPath. */
    public int setIISScriptMap(String siteArg, String mappings, String dllPath)
    {
        if (site(siteArg) == null)
            return -1;
        for (String ext : mappings.split(","))
            set(siteArg, "scriptmap/" + ext.trim(), dllPath);
        return 0;
    }

    /** Every extension of the site that maps to dllPath is unmapped. */
    public int clearIISScriptMap(String siteArg, String dllPath)
    {
        String site = site(siteArg);
        if (site == null)
            return -1;
        for (String name : mb.stringPropertyNames())
            if (name.startsWith(site + "scriptmap/") && mb.getProperty(name).equals(dllPath))
                mb.remove(name);
        save();
        return 0;
    }

    /** mimeType is "extension,type", e.g. ".flv,video/x-flv". */
    public int addMimeType(String siteArg, String mimeType)
    {
        int comma = mimeType.indexOf(',');
        return set(siteArg, "mime/" + mimeType.substring(0, comma), mimeType.substring(comma + 1));
    }

    public int setWebServiceExtension(String name, String dllPath, String app, String group)
    {
        mb.setProperty("mb/webserviceext/" + name, dllPath + "|" + app + "|" + group);
        save();
        return 0;
    }

    /** Every extension entry for dllPath is dropped; 1 when there was none. */
    public int clearWebServiceExtension(String dllPath)
    {
        int ret = 1;
        for (String name : mb.stringPropertyNames())
            if (name.startsWith("mb/webserviceext/") && mb.getProperty(name).startsWith(dllPath + "|"))
            {
                mb.remove(name);
                ret = 0;
            }
        save();
        return ret;
    }

    /** True when the machine has the service; it is then RUNNING. */
    public boolean startNTService(String name)
    {
        return service(name, "RUNNING");
    }

    public boolean stopNTService(String name)
    {
        return service(name, "STOPPED");
    }

    private boolean service(String name, String state)
    {
        if (mb.getProperty("service." + name) == null)
            return false;
        mb.setProperty("service." + name, state);
        save();
        return true;
    }
}

package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.OrderedProperties;
import com.adobe.coldfusion.connector.util.RB;

import java.io.File;

/**
 * Command-line start of the connector installer:
 * WSConfig -ws Apache -dir <httpd.conf dir> -bin <httpd dir> -module <mod_jk.so dir>
 *          [-cfide <CFIDE dir>] [-host <AJP host>] [-port <AJP port>] -install|-remove
 * WSConfig -ws IIS -site <site number, 0 for all> -module <isapi_redirect.dll dir>
 *          [-cfide <CFIDE dir>] [-host <AJP host>] [-port <AJP port>] [-refresh] -install|-remove
 * The registry and connector directories go to the system property wsconfig.dir.
 */
public class WSConfig
{
    public static void main(String[] args)
    {
        // Exit codes: 0 done, 1 failed, 2 usage shown.
        System.exit(run(args));
    }

    static int run(String[] args)
    {
        WebServerInfo wsInfo = new WebServerInfo();
        OrderedProperties jrunInfo = new OrderedProperties();
        // Defaults, replaced by -host and -port.
        jrunInfo.setProperty("host", "127.0.0.1");
        jrunInfo.setProperty("port", "8009");
        String action = null;
        boolean badArg = false;
        for (int i = 0; i < args.length; i++)
        {
            // A flag that takes a value needs one after it; a trailing "-ws" with nothing after it
            // falls through to badArg. Repeated flags override earlier ones, and the last of
            // -install/-remove wins.
            if (args[i].equals("-install") || args[i].equals("-remove"))
                action = args[i];
            else if (i + 1 < args.length && args[i].equals("-ws"))
                wsInfo.setWebServer(args[++i]);
            else if (i + 1 < args.length && args[i].equals("-dir"))
                wsInfo.setWebServerDir(new File(args[++i]).getAbsolutePath());
            else if (i + 1 < args.length && args[i].equals("-site"))
                wsInfo.setWebServerDir(args[++i]);
            else if (args[i].equals("-refresh"))
                wsInfo.setRefresh(true);
            else if (i + 1 < args.length && args[i].equals("-bin"))
                wsInfo.setWebServerBinDir(args[++i]);
            else if (i + 1 < args.length && args[i].equals("-module"))
                wsInfo.setResourcePath(args[++i] + File.separator);
            else if (i + 1 < args.length && args[i].equals("-cfide"))
                wsInfo.setCFIDEpath(args[++i]);
            else if (i + 1 < args.length && (args[i].equals("-host") || args[i].equals("-port")))
                jrunInfo.setProperty(args[i].substring(1), args[++i]);
            else
                badArg = true;
        }
        boolean iis = "IIS".equalsIgnoreCase(wsInfo.getWebServer());
        // Only the server name, the action and the directory or site are checked. -bin and -module
        // are optional here.
        if (badArg || action == null || !(iis || "Apache".equalsIgnoreCase(wsInfo.getWebServer())) || wsInfo.getWebServerDir() == null)
        {
            System.err.println(RB.getString(WSConfig.class, "ConnectorInstaller.Usage"));
            return 2;
        }
        try
        {
            WebServerInstaller installer;
            if (iis)
            {
                // Normalised so messages and registry lines always read "IIS".
                wsInfo.setWebServer("IIS");
                // The IIS 5 and 6 install always sets the ISAPI filter, which the removal then clears.
                wsInfo.setUseIISFilter(true);
                // The running JVM's os.arch decides, e.g. "amd64" gives intel-win64. Apache gets
                // no platform.
                wsInfo.setPlatform(System.getProperty("os.arch").contains("64") ? "intel-win64" : "intel-win");
                installer = new IISInstaller();
                // A refresh rewrites the files in the connector directory recorded for the site.
                WebServerInfo installed = new PropertyFileEditor().findEntry(wsInfo);
                if (wsInfo.isRefresh() && installed != null)
                    wsInfo.setAppServerWebServerDir(installed.getAppServerWebServerDir());
            }
            else
                installer = new ApacheInstaller();
            installer.wsInfo = wsInfo;
            installer.jrunInfo = jrunInfo;
            if (action.equals("-install"))
            {
                installer.installConnector();
                System.out.println(RB.getString(WSConfig.class, "CI.Installed", wsInfo.getWebServerDisplay(), wsInfo.getAppServerWebServerDir()));
            }
            else
            {
                installer.removeConnector();
                System.out.println(RB.getString(WSConfig.class, "CI.Removed", wsInfo.getWebServerDisplay()));
            }
            return 0;
        }
        catch (Exception e)
        {
            // Installer errors print their message only; anything else prints its class as well.
            System.err.println(e instanceof ConnectorInstallerException ? e.getMessage() : e.toString());
            return 1;
        }
    }
}

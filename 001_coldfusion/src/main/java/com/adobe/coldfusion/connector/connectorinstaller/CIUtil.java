package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.RB;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

/**
 * Helpers of the connector installer: its log, its directories and the connector binaries.
 */
public class CIUtil
{
    /**
     * All installer messages go to one logger. logDebug logs at FINE, which the default logging
     * configuration, printing from INFO up, does not show.
     */
    private static final Logger log = Logger.getLogger("com.adobe.coldfusion.connector");

    static void logDebug(String msg)
    {
        log.fine(msg);
    }

    static void logInfo(String msg)
    {
        log.info(msg);
    }

    static void logWarning(String msg)
    {
        log.warning(msg);
    }

    static void logError(String msg)
    {
        log.severe(msg);
    }

    /**
     * The directory of the connector registry (wsconfig.properties) and of the connector
     * directories: the system property wsconfig.dir, else "wsconfig" in the working directory.
     */
    static String getJRunDir()
    {
        // A relative wsconfig.dir is resolved against the working directory, so the registry and
        // connector directories move with it.
        return new File(System.getProperty("wsconfig.dir", "wsconfig")).getAbsolutePath();
    }

    /**
     * The directory that holds this tool's jar (or its classes directory).
     */
    static String getJarDir()
    {
        try
        {
            // toURI decodes escaped characters such as spaces in the location, which URL.getPath
            // would leave as %20.
            File src = new File(CIUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // A jar file gives its folder. A classes directory is itself the answer.
            return src.isFile() ? src.getParent() : src.getPath();
        }
        catch (URISyntaxException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The CFIDE folder of the server root that ships with this tool (serverroot/wwwroot/CFIDE of
     * the module whose target/classes hold it), where no -cfide is given.
     */
    static String getCFIDEDir()
    {
        // Two levels up from the jar directory: from <module>/target/classes this reaches
        // <module>, then serverroot/wwwroot/CFIDE below it.
        return new File(getJarDir()).getParentFile().getParent() + File.separator + "serverroot" + File.separator + "wwwroot" + File.separator + "CFIDE";
    }

    static String quotePath(String path)
    {
        return "\"" + path + "\"";
    }

    /**
     * Copies the connector binary at resource to dest. An existing dest is kept unless force is
     * set; the result tells whether a copy took place.
     */
    static boolean extractConnector(String resource, String dest, boolean force)
        throws ConnectorInstallerException
    {
        File destFile = new File(dest);
        // The existence check comes first, so a kept dest returns false without checking that
        // resource exists.
        if (destFile.exists() && !force)
            return false;
        File srcFile = new File(resource);
        if (!srcFile.isFile())
            throw new ConnectorInstallerException(RB.getString(CIUtil.class, "ConnectorInstaller.ResourceNotFound", resource));
        try
        {
            // REPLACE_EXISTING is needed for the forced case; without it Files.copy fails when
            // dest exists.
            Files.copy(srcFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException io)
        {
            throw new ConnectorInstallerException(RB.getString(CIUtil.class, "ConnectorInstaller.CopyFileErr", resource, dest));
        }
        logDebug(RB.getString(CIUtil.class, "ConnectorInstaller.WriteFile", dest));
        return true;
    }
}

package coldfusion.license;

import coldfusion.log.CFLogs;
import coldfusion.server.LicenseService;

/**
 * The licence service of this server. No licence ships and none can be installed here, so it
 * reports the most restricted edition, Standard, and FeatureRouter refuses the gated features.
 * With the setting coldfusion.license.cloud=true it asks at start whether the server runs on a
 * verified cloud instance (CFAWSInstance, the cloud's metadata service); the answer is logged and
 * the edition stays Standard.
 */
public class LicenseServiceImpl implements LicenseService {

    public LicenseServiceImpl() {
        // Boolean.getBoolean reads a JVM system property, and only the value "true" (any case)
        // turns it on. Without it the cloud metadata service is never asked.
        if (Boolean.getBoolean("coldfusion.license.cloud")) {
            CFLogs.SERVER_LOG.info("Verified cloud instance: " + CFAWSInstance.isValid() + "; licence edition: Standard");
        }
    }

    /** The JDBC-ADO bridge is a Windows library that this server never loads. */
    public boolean isJadoZoomLoaded() {
        return false;
    }

    public boolean isStandard() {
        // Always Standard, whatever the cloud check logged.
        return true;
    }
}

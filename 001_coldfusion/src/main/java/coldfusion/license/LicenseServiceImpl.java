package coldfusion.license;

import coldfusion.server.LicenseService;

/**
 * The licence service of this server. No licence ships and none can be installed here, so it
 * reports the most restricted edition, Standard, and FeatureRouter refuses the gated features.
 */
public class LicenseServiceImpl implements LicenseService {

    /** The JDBC-ADO bridge is a Windows library that this server never loads. */
    public boolean isJadoZoomLoaded() {
        return false;
    }

    public boolean isStandard() {
        return true;
    }
}

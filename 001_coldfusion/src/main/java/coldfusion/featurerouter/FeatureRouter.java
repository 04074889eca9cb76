package coldfusion.featurerouter;

import coldfusion.runtime.ApplicationException;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;

/**
 * Refuses a feature that the installed licence does not cover. The gated features (EFRConstants)
 * are not in the Standard edition; with no licence service the server runs as Standard.
 */
public class FeatureRouter {

    private static final FeatureRouter instance = new FeatureRouter();
    /** The gated features by their EFRConstants id. */
    private static final String[] NAMES = { null, "spreadsheet support", "gateway messages", "scheduler advanced features", "websocket clustering" };

    public static FeatureRouter getInstance() {
        return instance;
    }

    /** Throws when the licence does not cover the feature. */
    public void allowFeature(int feature, Object context) {
        // With no name given, the message takes the feature's label from the name table.
        allowFeature(feature, null, context);
    }

    public void allowFeature(int feature, String name, Object context) {
        LicenseService licence = ServiceFactory.getLicenseService();
        // No licence service counts as Standard, so every gated feature is refused.
        if (licence == null || licence.isStandard()) {
            // The label is the given name, else the table entry for ids 1 to 4, else "number 7"
            // for an unknown id 7. Index 0 holds null and is never used.
            throw new FeatureNotAllowedException(name != null ? name : feature > 0 && feature < NAMES.length ? NAMES[feature] : "number " + feature);
        }
    }

    /** The installed licence does not cover the feature. */
    public static class FeatureNotAllowedException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public String feature;

        public FeatureNotAllowedException(String feature) {
            this.feature = feature;
            this.msg = "The feature " + feature + " is not available in the Standard edition, the edition of the installed licence.";
        }
    }
}

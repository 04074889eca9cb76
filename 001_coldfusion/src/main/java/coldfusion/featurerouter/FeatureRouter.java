package coldfusion.featurerouter;

/**
 * Refuses a feature that the installed licence does not cover.
 */
public class FeatureRouter {

    private static final FeatureRouter instance = new FeatureRouter();

    public static FeatureRouter getInstance() {
        return instance;
    }

    /** Throws when the licence does not cover the feature. */
    public void allowFeature(int feature, Object context) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void allowFeature(int feature, String name, Object context) {
        throw new UnsupportedOperationException("not written yet");
    }
}

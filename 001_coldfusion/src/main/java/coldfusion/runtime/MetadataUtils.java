package coldfusion.runtime;

import java.io.File;

/**
 * Reads component metadata.
 */
public final class MetadataUtils {

    private MetadataUtils() {
    }

    /**
     * Collects the cfproperty entries of a component's metadata, those of its base components
     * included, into the metadata's PROPERTY_STRUCT entry (property name to its attributes).
     */
    public static void getAllProperties(AttributeCollection metadata) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The metadata of the component in file, read without making an instance. */
    public static AttributeCollection getBasicComponentMetadata(File file, NeoPageContext pageContext, String name) {
        throw new UnsupportedOperationException("not written yet");
    }
}

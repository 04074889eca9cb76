package coldfusion.tagext.validation;

/**
 * The CFML tag library: each tag's name, handler class and attributes.
 */
public class CFMLTagLibrary {

    /** True if tagName ("cfoutput") is a tag of the library. */
    public static boolean isCFTag(String tagName) {
        throw new UnsupportedOperationException("not written yet");
    }
}

package coldfusion.xml;

/**
 * Paths that relative XML and style sheet files are resolved against.
 */
public class XmlPathUtil {

    public static String getTemplatePathBaseDir() {
        throw new UnsupportedOperationException("not written yet");
    }
}

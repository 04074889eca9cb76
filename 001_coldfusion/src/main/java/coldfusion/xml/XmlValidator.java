package coldfusion.xml;

import java.util.Map;

/**
 * Parses XML against a schema or DTD and reports whether it is valid or well formed.
 */
public class XmlValidator {

    public static Map doValidation(String xml) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Map doValidation(String xml, String schema) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Map doValidation(String xml, String schema, Map xmlParserOptions) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isWellFormed(String xml) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isWellFormed(String xml, Map xmlParserOptions) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static XmlNodeList parse(String xml, boolean caseSensitive, String schema) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static XmlNodeList parse(String xml, boolean caseSensitive, String schema, Map xmlParserOptions) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getSchema() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setAllowXXE(boolean allowXXE) {
        throw new UnsupportedOperationException("not written yet");
    }
}

package coldfusion.runtime;

import coldfusion.runtime.xml.SerializationException;

/**
 * Turns CFML values into XML and back, for SerializeXML, DeserializeXML and serializeJSON of XML
 * documents.
 */
public class XMLizerUtils {

    public static String serializeXML(Object o, boolean useCustomSerializer) throws SerializationException {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object deserializeXML(Class type, String xml, boolean useCustomSerializer) {
        throw new UnsupportedOperationException("not written yet");
    }
}

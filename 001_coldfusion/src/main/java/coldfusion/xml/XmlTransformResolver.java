package coldfusion.xml;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

/**
 * Resolves the documents that a style sheet includes or imports.
 */
public class XmlTransformResolver implements URIResolver {

    public XmlTransformResolver(InputStream stream, String xsl) {
        throw new UnsupportedOperationException("not written yet");
    }

    public XmlTransformResolver(Reader reader, String xsl) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Source resolve(String href, String base) throws TransformerException {
        throw new UnsupportedOperationException("not written yet");
    }
}

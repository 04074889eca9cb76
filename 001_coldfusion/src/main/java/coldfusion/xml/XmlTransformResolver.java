package coldfusion.xml;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * Resolves the documents that a style sheet includes or imports: against the base the processor
 * gives, else against the folder or URL of the style sheet (when it was given as a file or URL),
 * else against the folder of the running template.
 */
public class XmlTransformResolver implements URIResolver {

    private final Object source;
    private final String xsl;

    public XmlTransformResolver(InputStream stream, String xsl) {
        this.source = stream;
        this.xsl = xsl;
    }

    public XmlTransformResolver(Reader reader, String xsl) {
        this.source = reader;
        this.xsl = xsl;
    }

    public Source resolve(String href, String base) throws TransformerException {
        try {
            if (base != null && base.length() > 0) {
                return stream(new URL(new URL(base), href).toString());
            }
        } catch (MalformedURLException e) {
            // no usable base: the style sheet's own place is tried
        }
        try {
            return stream(new URL(new URL(xsl), href).toString());
        } catch (MalformedURLException e) {
            // the style sheet is not a URL
        }
        File sheet = new File(xsl);
        if (source instanceof InputStream && sheet.isFile()) {
            File f = new File(sheet.getAbsoluteFile().getParentFile(), href);
            if (f.isFile()) {
                return stream(f.getAbsolutePath());
            }
        }
        InputStream in = XmlProcessor.getXMLInputStream(href);
        if (in == null) {
            throw new TransformerException("Cannot resolve " + href);
        }
        return new StreamSource(in, href);
    }

    private static Source stream(String ref) throws TransformerException {
        InputStream in = XmlProcessor.getXMLInputStream(ref);
        if (in == null) {
            throw new TransformerException("Cannot resolve " + ref);
        }
        StreamSource s = new StreamSource(in);
        s.setSystemId(ref.indexOf(':') > 1 ? ref : new File(ref).toURI().toString());
        return s;
    }
}

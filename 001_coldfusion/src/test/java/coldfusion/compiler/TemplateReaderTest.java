package coldfusion.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class TemplateReaderTest {

    /**
     * Drains the reader in 64-char chunks until read returns -1.
     */
    private static String readAll(TemplateReader r) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[64];
        int n;
        while ((n = r.read(buf, 0, buf.length)) != -1) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    private static TemplateReader reader(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p);
        }
        return new TemplateReader(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void utf8WithBomReadsBackWithoutIt() throws IOException {
        TemplateReader r = reader(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF},
                                  "<cfset s=\"h\u00e9\">".getBytes("UTF-8"));
        // The BOM is consumed and does not reach the text; é decodes from its two UTF-8 bytes.
        assertEquals("<cfset s=\"h\u00e9\">", readAll(r));
        assertFalse(r.isClasses());
    }

    @Test
    public void utf16LittleEndianBom() throws IOException {
        TemplateReader r = reader(new byte[] {(byte) 0xFF, (byte) 0xFE}, "ab\u20ac".getBytes("UTF-16LE"));
        assertEquals("ab\u20ac", readAll(r));
    }

    @Test
    public void utf8WithoutBomIsDetectedWithoutLosingBytes() throws IOException {
        // With no BOM the encoding is detected by looking ahead, and the bytes looked at are still
        // returned.
        TemplateReader r = reader("x\u00fcy".getBytes("UTF-8"));
        assertEquals("x\u00fcy", readAll(r));
    }

    @Test
    public void compiledClassFile() throws IOException {
        // 0xCAFEBABE is the Java class-file magic number, so the reader reports compiled classes,
        // not a report.
        TemplateReader r = reader(new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 52});
        assertTrue(r.isClasses());
        assertFalse(r.isReport());
    }

    @Test
    public void processingDirectiveEncodingRereadsThePage() throws IOException {
        // Latin-1 bytes that are not UTF-8 get no guess; the page then names its encoding.
        TemplateReader r = reader("caf\u00e9".getBytes("ISO-8859-1"));
        // resetEncoding decodes again from the start, so é comes back from its single Latin-1
        // byte.
        r.resetEncoding("ISO-8859-1");
        assertEquals("caf\u00e9", readAll(r));
    }

    @Test
    public void reportTemplateNeedsTheNativeLibrary() {
        try {
            // The report header makes the constructor call a native decoding function; without it
            // the constructor throws IOException.
            reader("ColdFusion Report Template\u001a".getBytes("ISO-8859-1"), new byte[] {1, 2, 3});
            fail("report decoded without its library");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Unable to execute report decoding function"));
        }
    }

    @Test(expected = java.io.EOFException.class)
    public void encryptedHeaderWithoutEnd() throws IOException {
        // A header that announces a size but has no more bytes ends in EOFException.
        reader("Allaire Cold Fusion Template\nHeader Size: 12".getBytes("ISO-8859-1"));
    }
}

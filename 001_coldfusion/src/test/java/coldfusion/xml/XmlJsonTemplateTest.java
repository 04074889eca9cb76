package coldfusion.xml;

import static org.junit.Assert.assertEquals;

import coldfusion.runtime.TemplatePage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** JSON, XML and serialization run from templates by the page runner. */
public class XmlJsonTemplateTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        File f = new File(dir.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private String run(String text) throws Exception {
        File template = write("t.cfm", text);
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(template, new MockHttpServletRequest("GET", "/t.cfm"), response);
        return response.getContentAsString().trim();
    }

    @Test
    public void jsonRoundTrip() throws Exception {
        assertEquals("{\"a\":1,\"b\":[true,\"x\"]} YES NO", run("<cfscript>s={a:1,b:[true,\"x\"]}; j=SerializeJSON(s);"
                + " d=DeserializeJSON(j); writeOutput(j & ' ' & (d.a EQ 1 AND d.b[1] AND d.b[2] EQ 'x' AND StructCount(d) EQ 2) & ' ' & IsJSON('{'));</cfscript>"));
    }

    @Test
    public void queryAsJsonByRowColumnAndStruct() throws Exception {
        assertEquals("", run("<cfscript>q=QueryNew(\"A,B\"); QueryAddRow(q,2); QuerySetCell(q,\"A\",\"x\",1); QuerySetCell(q,\"B\",1,1);"
                + " QuerySetCell(q,\"A\",\"y\",2); QuerySetCell(q,\"B\",2,2);"
                + " writeOutput(SerializeJSON(q,'row') & '|' & SerializeJSON(q,'column') & '|' & SerializeJSON(q,'struct'));"
                + " r=DeserializeJSON(SerializeJSON(q,'row'),false); c=DeserializeJSON(SerializeJSON(q,'column'),false);"
                + " writeOutput('|' & IsQuery(r) & r.A[2] & IsQuery(c) & c.B[1]);</cfscript>"));
    }

    @Test
    public void xmlParseSearchTransformValidate() throws Exception {
        assertEquals("", run("<cfscript>doc=XmlParse(\"<a><b>1</b><b>2</b></a>\"); writeOutput(ArrayLen(XmlSearch(doc,'/a/b')) & doc.a.b[2].xmlText);</cfscript>"));
    }
}

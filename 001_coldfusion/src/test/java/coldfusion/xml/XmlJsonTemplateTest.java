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

    /**
     * Every call overwrites the same t.cfm. The output is trimmed, so leading and trailing
     * whitespace is never compared.
     */
    private String run(String script) throws Exception {
        File template = write("t.cfm", "<cfscript>" + script + "</cfscript>");
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(template, new MockHttpServletRequest("GET", "/t.cfm"), response);
        return response.getContentAsString().trim();
    }

    @Test
    public void jsonOfStructsAndQueriesAndBack() throws Exception {
        // IsJSON('{') is NO because the text is incomplete.
        assertEquals("YES YES NO", run("s={a:1,b:[true,\"x\"]}; j=SerializeJSON(s); d=DeserializeJSON(j);"
                + " writeOutput((d.a EQ 1 AND d.b[1] AND d.b[2] EQ 'x' AND StructCount(d) EQ 2) & ' ' & IsJSON(j) & ' ' & IsJSON('{'));"));
        String q = "q=QueryNew(\"A,B\"); QueryAddRow(q,2); QuerySetCell(q,\"A\",\"x\",1); QuerySetCell(q,\"B\",\"1\",1);"
                + " QuerySetCell(q,\"A\",\"y\",2); QuerySetCell(q,\"B\",\"2\",2);";
        // The 'row' and 'column' forms come back as queries when strict mapping is false. The
        // 'struct' form comes back as an array of row structs, so s[2].A is "y".
        assertEquals("{\"COLUMNS\":[\"A\",\"B\"],\"DATA\":[[\"x\",\"1\"],[\"y\",\"2\"]]}"
                + "|{\"ROWCOUNT\":2,\"COLUMNS\":[\"A\",\"B\"],\"DATA\":{\"A\":[\"x\",\"y\"],\"B\":[\"1\",\"2\"]}}"
                + "|[{\"A\":\"x\",\"B\":\"1\"},{\"A\":\"y\",\"B\":\"2\"}]|YESx,yYES1,2y",
                run(q + " writeOutput(SerializeJSON(q,'row') & '|' & SerializeJSON(q,true) & '|' & SerializeJSON(q,'struct'));"
                        + " r=DeserializeJSON(SerializeJSON(q,'row'),false); c=DeserializeJSON(SerializeJSON(q,'column'),false);"
                        + " s=DeserializeJSON(SerializeJSON(q,'struct'));"
                        + " writeOutput('|' & IsQuery(r) & ValueList('r.A') & IsQuery(c) & ValueList('c.B') & s[2].A);"));
    }

    @Test
    public void xmlParseSearchTransformAndValidate() throws Exception {
        String xsd = write("a.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"a\"><xs:complexType>"
                + "<xs:sequence><xs:element name=\"b\" type=\"xs:int\" maxOccurs=\"unbounded\"/></xs:sequence></xs:complexType>"
                + "</xs:element></xs:schema>").getPath();
        // Expected values: 2 nodes, the second "y", and one b equal to $v. The XSLT 2.0 transform
        // joins the upper-cased b values with the sep parameter, giving "X-Y". "z" fails xs:int,
        // and the third space-separated word of the first error is its code.
        assertEquals("2 y 1 X-Y|NO2 cvc-datatype-valid.1.2.1:|YES|An error occurred while parsing the XML: XML document structures"
                + " must start and end within the same entity.",
                run("doc=XmlParse(\"<a><b>x</b><b>y</b></a>\"); n=XmlSearch(doc,'/a/b'); p={v:'y', sep:'-'};"
                        + " writeOutput(ArrayLen(n) & ' ' & n[2].xmlText & ' ' & XmlSearch(doc,'count(//b[. = $v])',p));"
                        + " xsl='<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"text\"/>"
                        + "<xsl:param name=\"sep\"/><xsl:template match=\"/\"><xsl:value-of select=\"string-join(for $b in //b return upper-case($b), $sep)\"/>"
                        + "</xsl:template></xsl:stylesheet>'; writeOutput(' ' & XmlTransform(doc, xsl, p));"
                        + " v=XmlValidate('<a><b>1</b><b>z</b></a>', '" + xsd + "'); writeOutput('|' & v.status & ArrayLen(v.errors) & ' ' & ListGetAt(v.errors[1], 3, ' '));"
                        + " writeOutput('|' & XmlValidate('<a><b>1</b></a>', '" + xsd + "').status);"
                        + " try { XmlParse('<a>'); } catch (any e) { writeOutput('|' & e.message); }"));
    }

    @Test
    public void xmlDocumentAsStructLikeObject() throws Exception {
        // Element and attribute names resolve regardless of case here (d.R.D, K). The
        // case-sensitive parse of '<A/>' fails on .a, which prints " d". "d" is the second child,
        // so XmlChildPos returns 2.
        assertEquals("2|t|YESYESYESNO|v|<r k=\"v\"><c/><d>t</d></r>|1|3 d",
                run("d=XmlNew(); d.xmlRoot=XmlElemNew(d,'r'); ArrayAppend(d.r.xmlChildren, XmlElemNew(d,'c'));"
                        + " ArrayAppend(d.r.xmlChildren, XmlElemNew(d,'d')); d.r.xmlChildren[2].xmlText='t'; d.r.xmlAttributes.k='v';"
                        + " writeOutput(XmlChildPos(d.r,'d',1) & '|' & d.R.D.xmlText & '|' & IsXmlDoc(d) & IsXmlElem(d.r) & IsXmlRoot(d.r) & IsXmlRoot(d.r.c));"
                        + " writeOutput('|' & d.r.xmlAttributes.K & '|' & d.xmlRoot & '|' & ArrayLen(XmlSearch(XmlParse(d,true),'/r/d')));"
                        + " writeOutput('|' & ArrayLen(XmlParse('<s><cd>A</cd><cd>B</cd><cd>C</cd></s>').s.cd));"
                        + " try { x=XmlParse('<A/>',true).a; } catch (any e) { writeOutput(' d'); }"));
    }

    @Test
    public void serializeAndDeserializeAsXml() throws Exception {
        // The null array item is written as <null/> and comes back as JSON null. The query
        // survives the XML round trip with both rows.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><struct><entry name=\"k\"><array><item><string>two</string></item>"
                + "<item><boolean>true</boolean></item><item><null/></item></array></entry></struct>|{\"k\":[\"two\",true,null]}|x,y|YES",
                run("v={k:['two',true,JavaCast('null','')]}; x=Serialize(v,'XML'); writeOutput(x & '|' & SerializeJSON(Deserialize(x,'XML',false)));"
                        + " q=QueryNew('A'); QueryAddRow(q,2); QuerySetCell(q,'A','x',1); QuerySetCell(q,'A','y',2);"
                        + " r=Deserialize(Serialize(q,'XML'),'XML',false); writeOutput('|' & ValueList('r.A') & '|' & IsXmlDoc(DeserializeXML('<p/>',false)));"));
    }

    /** A schema that cannot be read as a schema is a fatal error, not a valid document. */
    @Test
    public void xmlValidateWithABrokenSchemaIsNotValid() throws Exception {
        String xsd = write("broken.xsd", "not a schema").getPath();
        // The document is NO with exactly one fatal error.
        assertEquals("NO1", run("v=XmlValidate('<a/>', '" + xsd + "'); writeOutput(v.status & ArrayLen(v.fatalErrors));"));
    }

    @Test
    public void xmlParseWithSchemaAndExternalEntityOption() throws Exception {
        String xsd = write("b.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"b\" type=\"xs:int\"/></xs:schema>").getPath();
        String secret = write("secret.txt", "S").toURI().toString();
        // Mid takes 10 characters from position 25 of the validation message. By default the
        // external entity is not expanded, giving "[]". With allowExternalEntities the file
        // content S appears.
        assertEquals("1|validating|[]|[S]", run("writeOutput(XmlParse('<b>1</b>', false, '" + xsd + "').b.xmlText);"
                + " try { XmlParse('<b>z</b>', false, '" + xsd + "'); } catch (any e) { writeOutput('|' & Mid(e.message, 25, 10)); }"
                + " x='<!DOCTYPE b [<!ENTITY e SYSTEM \"" + secret + "\">]><b>[&e;]</b>'; o={allowExternalEntities:true};"
                + " writeOutput('|' & XmlParse(x).b.xmlText & '|' & XmlParse(x, false, o).b.xmlText);"));
    }

    /** A JSON parse error gives its position also at the end of the text; XmlSearch and ObjectLoad say what failed. */
    @Test
    public void mistakesOfJsonXmlAndObjectsSayWhatWasWrong() throws Exception {
        // '{"a": 1,' is 9 characters long, so the error position is the end of the text. The bytes
        // of 'hello' do not start with a Java serialization stream header.
        assertEquals("JSON parsing failure: the text {\"a\": 1, ends at character 9 before its value is complete.|"
                + "XmlSearch failed: @ must be followed by a NodeTest|"
                + "An error occurred when performing the file operation ObjectLoad.: invalid stream header: 68656C6C|",
                run("try { DeserializeJSON('{\"a\": 1,'); } catch (any e) { writeOutput(e.message & '|'); }"
                + " try { XmlSearch(XmlParse('<a/>'), '//b[@'); } catch (any e) { writeOutput(e.message & '|'); }"
                + " try { ObjectLoad(CharsetDecode('hello', 'utf-8')); } catch (any e) { writeOutput(e.message & ': ' & e.detail & '|'); }"));
    }
}

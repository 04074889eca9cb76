package coldfusion.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coldfusion.log.LogService;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The built-in functions that the other template tests leave out, a line per family, from a template. */
public class OtherFunctionsTemplateTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void functionFamilies() throws Exception {
        File f = dir.newFile("t.cfm");
        // k is a base64 AES key shared by EncryptBinary and DecryptBinary, so the round trip must
        // give back "abc".
        Files.writeString(f.toPath(), "<cfset s={a=1}><cfset k='MTIzNDU2Nzg5MDEyMzQ1Ng=='><cfoutput>"
                + "#IsNull(nosuch)#,#IsNull(s.b)#,#IsNull(s.a)#,#IsObject(s)#,#IsCustomFunction('x')#,#IsClosure('x')#\n"
                + "#Atn(1)#,#Sin(0)#,#Tan(0)#,#Exp(1)#,#Pi()#,#ACos(1)#,#ASin(0)#,#DecrementValue(3.5)#,#IncrementValue(3.5)#\n"
                + "#BitAnd(6,3)#,#BitOr(6,3)#,#BitXor(6,3)#,#BitNot(0)#,#BitSHLN(1,3)#,#BitSHRN(8,3)#,#BitMaskClear(15,1,2)#,#BitMaskRead(15,1,2)#\n"
                + "#GetToken('a b c',2)#,#ListChangeDelims('a,b','-')#,#ListContains('ab,cd','c')#,#ListValueCount('a,b,a','a')#"
                + ",#ArrayFindNoCase(['a','B'],'b')#,#ArrayToList(ArrayFindAll([1,2,1],1))#,#ArrayMax([1,5,2])#,#ArrayAvg([1,2])#\n"
                + "#YesNoFormat(1)#,#CreateODBCDateTime(CreateDateTime(2020,1,2,3,4,5))#,#CreateODBCTime(CreateDateTime(2020,1,2,3,4,5))#"
                + ",#Month(CreateDate(2020,3,4))#,#Day(CreateDate(2020,3,4))#,#LSParseEuroCurrency('1.00')#\n"
                + "#EncodeForDN('a,b')#,#EncodeForXMLAttribute('a\"b')#,#FileGetMimeType('x.txt', false)#"
                + ",#CharsetEncode(DecryptBinary(EncryptBinary(CharsetDecode('abc','utf-8'), k, 'AES'), k, 'AES'), 'utf-8')#"
                + "</cfoutput><cftry><cfset BitSHLN(1,40)><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>");
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        // Math results print to 12 significant digits, e.g. Atn(1) as 0.785398163397.
        // BitAnd(6,3)=2, BitOr=7, BitXor=5, BitSHLN(1,3)=8. BitMaskClear(15,1,2) clears two bits
        // from bit 1, giving 9, and BitMaskRead gives 3. A shift of 40 is outside 0 to 31.
        assertEquals("YES,YES,NO,NO,NO,NO\n0.785398163397,0,0,2.71828182846,3.14159265359,0,0,2,4\n2,7,5,-1,8,1,9,3\n"
                + "b,a-b,2,2,2,1,3,5,1.5\nYes,{ts '2020-01-02 03:04:05'},{t '03:04:05'},3,4,1\na\\,b,a&#x22;b,text/plain,abc"
                + "|Parameter 2 of function BitSHLN, which is now 40, must be between 0 and 31.", response.getContentAsString());
    }

    @Test
    public void writeLogInScriptIsCflog() throws Exception {
        // The logging service reads its config from this lib folder. Copying the server's
        // neo-logging.xml gives it the real log definitions.
        File config = new File(dir.newFolder("lib"), "neo-logging.xml");
        Files.copy(new File("serverroot/lib/neo-logging.xml").toPath(), config.toPath());
        LogService service = new LogService(config, new File(dir.getRoot(), "logs").getPath());
        service.start();
        ServiceFactory.setLoggingService(service);
        File f = dir.newFile("t.cfm");
        Files.writeString(f.toPath(), "<cfscript>writeLog(text='hello', file='w1', application='no'); writeLog('x');</cfscript>");
        try {
            TemplatePage.run(f, new MockHttpServletRequest(), new MockHttpServletResponse());
        } finally {
            // The logging service is static, so it is reset in finally even when the template
            // fails.
            ServiceFactory.setLoggingService(null);
        }
        // The check is made on the second line of w1.log, which must be the INFO entry ending in
        // the quoted text "hello".
        List<String> lines = Files.readAllLines(new File(dir.getRoot(), "logs/w1.log").toPath());
        assertTrue(lines.get(1), lines.get(1).startsWith("\"INFO\",") && lines.get(1).endsWith(",,\"hello\""));
    }

    @Test
    public void dumpAsTagAndInScript() throws Exception {
        File f = dir.newFile("d.cfm");
        Files.writeString(f.toPath(), "<cfset q=QueryNew('a')><cfset QueryAddRow(q)><cfset QuerySetCell(q,'a','<x>')>"
                + "<cfdump var='#{b=[1,2,3],A=q}#' format='text' top='2' label='L'><cfscript>writeDump(['h&']);</cfscript>");
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        assertEquals("L\nstruct\n  A: query\n    [1] a: <x>\n  b: array\n    1: 1\n    2: 2\n"
                + "<table class=\"cfdump_array\"><tr><th colspan=\"2\">array</th></tr><tr><td>1</td><td>h&amp;</td></tr></table>",
                response.getContentAsString());
    }

    @Test
    public void dumpAttributesShowHideKeysAndUDFs() throws Exception {
        File f = dir.newFile("d.cfm");
        Files.writeString(f.toPath(), "<cfscript>s = {a=1, b=2, c=3, f=function(){return 1;}};</cfscript>"
                + "<cfdump var='#s#' show='a,c,f' showUDFs='no' expand='no' metainfo='no' format='text'><cfdump var='#s#' hide='a,f' keys='1'"
                + " format='text'><cfdump var='#QueryNew(\"x,y\", \"integer,integer\", [{x:1, y:2}])#' hide='y' format='text'>"
                + "<cfscript>writeDump(var=s, expand=false, show='b', format='text');</cfscript>");
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        // showUDFs='no' drops f even though show lists it. keys='1' keeps one key left after hide.
        // hide on a query drops column y.
        assertEquals("struct\n  a: 1\n  c: 3\nstruct\n  b: 2\nquery\n  [1] x: 1\nstruct\n  b: 2\n", response.getContentAsString());
    }
}

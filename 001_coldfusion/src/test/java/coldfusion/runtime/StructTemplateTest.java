package coldfusion.runtime;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Structs, arrays and lists from a template. */
public class StructTemplateTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void structArrayAndListFunctionsFromATemplate() throws Exception {
        File f = dir.newFile("t.cfm");
        // Duplicate copies deeply, so setting d.a.y.z leaves s.a.y.z at v1 ("v1,9").
        // StructFindValue with 'all' finds both v1 values. StructKeyExists with 'A' is YES because
        // keys ignore case.
        Files.write(f.toPath(), ("<cfset s = {a:{x:'v1', y:{z:'v1'}}, b:2}><cfset d = Duplicate(s)><cfset d.a.y.z = 9>"
                + "<cfset a = [3,1,2]><cfset ArraySort(a,'numeric','desc')><cfoutput>"
                + "#ArrayToList(StructSort({b:2,a:1,c:3},'numeric'))#|#ArrayLen(StructFindValue(s,'v1','all'))#"
                + "|#StructKeyExists(s,'A')#|#s.a.y.z#,#d.a.y.z#|#ArrayToList(a)#|[#ListGetAt('a,,b',2,',',true)#]"
                + "|#ListRest(',,a,,b,c')#|#ListQualify('a,b',\"'\")#|</cfoutput>"
                // the missing elements of an array of two or three dimensions are arrays
                + "<cfset m = ArrayNew(2)><cfset m[1][1] = 'x'><cfset m[2][1] = 'y'><cfset c = ArrayNew(3)><cfset c[2][1][2] = 'z'>"
                + "<cfoutput>#ArrayLen(m)#,#ArrayLen(m[2])#,#m[2][1]#,#ArrayLen(c)#,#ArrayLen(c[2][1])#|</cfoutput>"
                + "<cftry><cfset ArrayDeleteAt([1],5)><cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>")
                .getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        assertEquals("a,b,c|2|YES|v1,9|3,2,1|[]|b,c|'a','b'|2,1,y,2,2|The index 5 is out of range for an array of length 1.",
                response.getContentAsString());
    }

    @Test
    public void structGetMakesAMissingArrayInTheVariable() throws Exception {
        File f = dir.newFile("g.cfm");
        // StructGet creates p as an array of length 2 whose element 2 holds the struct q. r is
        // that q, so r.z sets p[2].q.z.
        Files.write(f.toPath(), "<cfset r = StructGet('p[2].q')><cfset r.z = 1><cfoutput>#ArrayLen(p)#,#p[2].q.z#</cfoutput>"
                .getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        assertEquals("2,1", response.getContentAsString());
    }

    /** The mistakes of structs say what was wrong. */
    @Test
    public void mistakesOfStructsSayWhatWasWrong() throws Exception {
        File f = dir.newFile("m.cfm");
        // Each call fails on its own and writes only its message, so a call that did not throw
        // would leave its part out.
        Files.write(f.toPath(), ("<cfscript>"
                + "try { StructUpdate({a:1}, 'zz', 2); } catch (any e) { writeOutput(e.message & '|'); }"
                + "try { StructInsert({a:1}, 'a', 2); } catch (any e) { writeOutput(e.message & '|'); }"
                + "try { StructSort({a:{x:1}}); } catch (any e) { writeOutput(e.message & '|'); }"
                + "try { StructFindKey({a:1}, 'a', 'some'); } catch (any e) { writeOutput(e.message & '|'); }</cfscript>")
                .getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        assertEquals("The key zz does not exist in the structure.|"
                + "The key a exists in the structure already, and overwriting it was not allowed.|"
                + "The value of the key a is not a simple value: StructSort sorts simple values only.|"
                + "The scope some is not valid: it must be one or all.|", response.getContentAsString());
    }
}

package coldfusion.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.runtime.TemplatePage;
import coldfusion.runtime.UndefinedVariableException;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/** Templates run by the page runner over mock servlet objects. */
public class TemplateRunTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        File f = new File(dir.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private String run(String text) throws Exception {
        return run(write("t.cfm", text), "");
    }

    private String run(File template, String query) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/" + template.getName());
        request.setQueryString(query);
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(template, request, response);
        return response.getContentAsString();
    }

    @Test
    public void templateRunsThroughThePageRunner() throws Exception {
        assertEquals("a,b,c 5", run("<cfset l=ListAppend('a,b','c')><cfoutput>#l# #len(l)#</cfoutput>"));
        assertEquals("6", run("<cfscript>x=0; for(i=1;i<=3;i++){x+=i;} writeOutput(x);</cfscript>"));
        assertEquals("1", run("<cfscript>st = {}; x = 'k'; st[x] = 1; writeOutput(st.k);</cfscript>"));
        assertEquals("3", run("<cfoutput>#Evaluate(\"1+2\")#</cfoutput>"));
        assertEquals("5", run("<cfset SetVariable(\"s.k\",5)><cfoutput>#s.k#</cfoutput>"));
        assertEquals("0.3", run("<cfoutput>#PrecisionEvaluate(\"0.1+0.2\")#</cfoutput>"));
        assertEquals("m", run("<cftry><cfthrow message=\"m\"><cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>"));
    }

    @Test
    public void elvisGivesAnArrayOrStructDefault() throws Exception {
        assertEquals("1,2 0 A 0 3", run("<cfset x = nope ?: [1,2]><cfscript>y = nope ?: []; s = nope ?: {k: 'A'}; z = nope ?: {};</cfscript>"
                + "<cfoutput>#ArrayToList(x)# #ArrayLen(y)# #s.k# #StructCount(z)# #ArrayLen(x ?: [])+1#</cfoutput>"));
    }

    @Test
    public void errorsNameTheVariableAndTheSourceLine() throws Exception {
        try {
            run("<cfoutput>#nosuch#</cfoutput>");
            fail();
        } catch (UndefinedVariableException e) {
            assertEquals("Variable nosuch is undefined.", e.getMessage());
        }
        try {
            run("a\n<cfset x = >\nb");
            fail();
        } catch (ParseException e) {
            assertEquals(2, e.getLine());
            assertTrue(e.snippet, e.snippet.contains("<cfset x = >"));
        }
        try {
            run("a\n<cfbogus x=\"1\">");
            fail();
        } catch (TagInfoNotFoundException e) {
            assertEquals("Unknown tag cfbogus found on line 2 at column 2.", e.getMessage());
        }
    }

    @Test
    public void controlFlowTagsAndIncludes() throws Exception {
        write("inc.cfm", "<cfset y = x & '!'>");
        assertEquals("1,3,|b;2!|F", run("<cfloop from=\"1\" to=\"4\" index=\"i\" step=\"2\"><cfoutput>#i#,</cfoutput></cfloop>|"
                + "<cfset x = 2><cfswitch expression=\"#x#\"><cfcase value=\"1\">a</cfcase><cfcase value=\"3,2\">b</cfcase>"
                + "<cfdefaultcase>c</cfdefaultcase></cfswitch>;<cfinclude template=\"inc.cfm\"><cfoutput>#y#</cfoutput>|"
                + "<cftry><cftry><cfthrow type=\"my.err\"><cfcatch type=\"other\">no</cfcatch></cftry>"
                + "<cfcatch type=\"my\"><cfabort></cfcatch><cffinally>F</cffinally></cftry>after"));
        assertEquals("dflt z", run("<cfparam name=\"p\" default=\"dflt\"><cfparam name=\"url.q\" default=\"z\">"
                + "<cfoutput>#p# #url.q#</cfoutput>"));
        try {
            run("<cfparam name=\"nope\">");
            fail();
        } catch (coldfusion.runtime.CfJspPage.MissingParameterException e) {
            assertTrue(e.getMessage(), e.getMessage().toLowerCase().contains("nope"));
        }
    }

    @Test
    public void cfparamTypesAsIsValid() throws Exception {
        assertEquals("Invalid parameter type.;Invalid parameter type.;ok;ok;ok;ok;The value of d cannot be converted to integer.",
                run(write("p.cfm", "<cfoutput><cfloop list='page:integer,page:email,m:email,n:integer,dt:date,x:xml' index='p'><cftry>"
                + "<cfparam name='url.#ListFirst(p, ':')#' type='#ListLast(p, ':')#'>ok;<cfcatch>#cfcatch.message#;</cfcatch></cftry>"
                + "</cfloop><cftry><cfparam name='d' default='x' type='integer'><cfcatch>#cfcatch.detail#</cfcatch></cftry></cfoutput>"),
                "page=abc&m=a@b.org&n=12&dt=2024-01-15&x=%3C!DOCTYPE+a+SYSTEM+%22none.dtd%22%3E%3Ca/%3E"));
    }

    @Test
    public void locationInScriptTakesTheStatusCode() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(write("l.cfm", "<cfscript>location('target.cfm', false, 301);</cfscript>"), new MockHttpServletRequest(), response);
        assertEquals(301, response.getStatus());
        assertEquals("target.cfm", response.getHeader("Location"));
    }

    @Test
    public void harmlessMistakesNameWhatIsWrong() throws Exception {
        assertEquals("Attribute index or item is required for tag cfloop.|Attribute index or item is required for tag cfloop."
                + "|Attribute to is required for tag cfloop.|The value Elderberry is longer than its maxlength of 5.",
                run("<cfset a = [1]><cfoutput><cftry><cfloop array='#a#'></cfloop><cfcatch>#cfcatch.message#</cfcatch></cftry>"
                + "|<cftry><cfloop list='a,b'></cfloop><cfcatch>#cfcatch.message#</cfcatch></cftry>"
                + "|<cftry><cfloop from='1' index='i'></cfloop><cfcatch>#cfcatch.message#</cfcatch></cftry>|<cftry><cfquery name='q'"
                + " datasource='x'>select <cfqueryparam value='Elderberry' cfsqltype='cf_sql_varchar' maxlength='5'></cfquery>"
                + "<cfcatch>#cfcatch.message#</cfcatch></cftry></cfoutput>"));
    }

    @Test
    public void quotedAssignmentTargetsAndOutputOfFunctionsInText() throws Exception {
        write("C.cfc", "component { function sayHi() { writeOutput('[hi]'); return 'H'; } }");
        assertEquals("x 1|C[W]rD A:[hi]H:B", run("<cfset name = 'dyn'><cfset \"#name#\" = 'x'><cfset \"plain\" = 1>"
                + "<cfscript>function w() { writeOutput('[W]'); return 'r'; } c = new C();</cfscript>"
                + "<cfoutput>#dyn# #plain#|C#w()#D A:#c.sayHi()#:B</cfoutput>"));
    }

    @Test
    public void memberCallsOfStringsDatesAndQueries() throws Exception {
        assertEquals("7,7,7,7,2,2|2024-02-01,10|2,9,5,a,5", run("<cfscript>s = 'Hello World';"
                + " writeOutput(s.find('World') & ',' & s.findNoCase('world') & ',' & s.reFind('W.r') & ',' & s.reFindNoCase('w.r')"
                + " & ',' & ArrayLen(s.reMatch('o')) & ',' & ArrayLen(s.reMatchNoCase('O')) & '|');"
                + " d = CreateDate(2024, 1, 31); writeOutput(DateFormat(d.add('d', 1), 'yyyy-mm-dd') & ',' & d.diff('d', CreateDate(2024, 2, 10)) & '|');"
                + " q = QueryNew('x'); q.addRow(); q.addRow({x: 5}); q.setCell('x', 9, 1); q.addColumn('y', 'varchar', ['a']);"
                + " writeOutput(q.recordCount & ',' & q.x[1] & ',' & q.x[2] & ',' & q.y[1] & ',' & q.getRow(2).x);</cfscript>"));
    }

    @Test
    public void scriptFormOfCfloop() throws Exception {
        assertEquals("123|ab", run("<cfset q = QueryNew('name', 'varchar', [{name: 'a'}, {name: 'b'}])><cfscript>"
                + "cfloop(from=1, to=3, index='i') { writeOutput(i); } writeOutput('|'); cfloop(query=q) { writeOutput(name); }</cfscript>"));
    }

    @Test
    public void compiledTreesAreCachedByPathAndModificationTime() throws Exception {
        File f = write("c.cfm", "one");
        EvaluateFunction first = TemplateCache.get(f);
        assertTrue(first == TemplateCache.get(f));
        write("c.cfm", "two");
        f.setLastModified(f.lastModified() + 2000);
        assertEquals("two", run(f, ""));
    }

    /** A body tag that records the protocol's calls and runs its body twice. */
    public static class RecordingTag extends BodyTagSupport {
        static final List<String> calls = new ArrayList<String>();
        private int passes;

        public void setName(String name) {
            calls.add("name=" + name);
        }

        public void setTimes(int times) {
            calls.add("times=" + times);
        }

        public int doStartTag() {
            calls.add("start:" + (getParent() == null));
            return EVAL_BODY_BUFFERED;
        }

        public int doAfterBody() {
            return ++passes < 2 ? EVAL_BODY_AGAIN : SKIP_BODY;
        }

        public int doEndTag() throws JspException {
            try {
                bodyContent.getEnclosingWriter().write(bodyContent.getString().toUpperCase());
            } catch (java.io.IOException e) {
                throw new JspException(e);
            }
            calls.add("end");
            return EVAL_PAGE;
        }

        public void release() {
            calls.add("release");
        }
    }

    @Test
    public void genericTagsRunByTheTagProtocol() throws Exception {
        File f = write("g.cfm", "<cfset n = 'x'><cfmodule name=\"#n#\" times=\"2\">b<cfoutput>#n#</cfoutput></cfmodule>.");
        Node root = TemplateCache.compile(f);
        ((TagNode) root.jjtGetChild(1)).tagClass = RecordingTag.class;
        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpServletResponse response = new MockHttpServletResponse();
        NeoPageContext pc = new NeoPageContext();
        pc.initialize(null, request, response, null, false, 8192, true);
        CFPage page = new CFPage() {
        };
        page.pageContext = pc;
        new EvaluateFunction(root, false).evaluate(page, null);
        pc.release();
        coldfusion.filter.FusionContext.setCurrent(null);
        assertEquals("BXBX.", response.getContentAsString());
        assertEquals("[name=x, times=2, start:true, end, release]", RecordingTag.calls.toString());
    }
}

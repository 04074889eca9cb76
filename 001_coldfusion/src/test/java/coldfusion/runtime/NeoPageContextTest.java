package coldfusion.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.filter.FusionContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Variables, scopes and dotted names through the page context and the page's helpers. */
public class NeoPageContextTest {

    private NeoPageContext pc;
    private CFPage page;
    private MockHttpServletResponse response;

    @Before
    public void setUp() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/t.cfm");
        // The query string is URL-decoded, so "name" is found as "a b" in the url scope.
        request.setQueryString("id=7&name=a%20b");
        response = new MockHttpServletResponse();
        pc = new NeoPageContext();
        pc.initialize(null, request, response, null, false, 8192, true);
        page = new CFPage() {
        };
        page.pageContext = pc;
    }

    @After
    public void tearDown() {
        // Clearing the current FusionContext keeps this test's context from carrying into the next
        // test.
        FusionContext.setCurrent(null);
    }

    @Test
    public void dottedNamesMakeStructsAndScopesAreSearched() {
        // A dotted name builds nested structs in the variables scope. Lookup ignores case, and an
        // unscoped name also searches url.
        pc.setAttribute("a.b.c", "1");
        assertEquals("1", pc.findAttribute("A.b.C"));
        assertEquals("1", pc.findAttribute("variables.a.b.c"));
        assertEquals("a b", pc.findAttribute("name"));
        assertEquals("7", pc.findAttribute("url.id"));
        // id exists only in the url scope, so a form-scoped lookup finds nothing.
        assertNull(pc.findAttribute("form.id"));
        pc.removeAttribute("a.b.c");
        assertNull(pc.findAttribute("a.b.c"));
        // Removing the leaf c leaves the intermediate struct a.b in place.
        assertTrue(pc.findAttribute("a.b") instanceof java.util.Map);
    }

    @Test
    public void pageHelpersReadAndWriteNamesAsWritten() {
        page._set("s.list", new Array());
        // Setting index 2 of an empty array must work and be readable through the same bracket
        // syntax.
        page._set("s.list[2]", "x");
        page._set("s['k']", "v");
        assertEquals("x", page._get("s.list[2]"));
        assertEquals("v", page._get("S.K"));
        try {
            page._get("s.nokey");
            fail();
        } catch (UndefinedVariableException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("s.nokey"));
        }
    }

    @Test
    public void cfparamSetsOnlyMissingValues() {
        LocalScope variables = (LocalScope) pc.getVariableScope();
        Variable v = variables.getVariable("p");
        // The second call finds p already set and keeps "d".
        CfJspPage.checkSimpleParameter(v, "d");
        CfJspPage.checkSimpleParameter(v, "other");
        assertEquals("d", pc.findAttribute("p"));
        // This form sets the dotted name q.k through the variable q.
        CfJspPage.checkSimpleParameter(variables.getVariable("q"), "k", "q.k", "5");
        assertEquals("5", pc.findAttribute("q.k"));
        try {
            // A missing name with a null default throws, and the message names the full dotted
            // name.
            CfJspPage._checkParam("missing.x", null, page);
            fail();
        } catch (CfJspPage.MissingParameterException e) {
            assertTrue(e.getMessage().contains("missing.x"));
        }
    }

    @Test
    public void outputOnlyModeDropsTextOutsideCfoutput() throws Exception {
        CFOutput out = (CFOutput) pc.getOut();
        // With cfoutput-only mode on, print outside a cfoutput block is dropped, while WriteOutput
        // still writes.
        out.setEnableCFOutputOnly(true);
        out.print("dropped");
        page.WriteOutput("kept");
        out.cfoutput(true);
        out.print("+in");
        out.cfoutput(false);
        // Output reaches the response only on release. Reading the content before this would miss
        // it.
        pc.release();
        assertEquals("kept+in", response.getContentAsString());
    }
}

package coldfusion.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.runtime.TemplatePage;
import coldfusion.runtime.UndefinedVariableException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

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
        assertEquals("3", run("<cfoutput>#Evaluate(\"1+2\")#</cfoutput>"));
        assertEquals("5", run("<cfset SetVariable(\"s.k\",5)><cfoutput>#s.k#</cfoutput>"));
        assertEquals("0.3", run("<cfoutput>#PrecisionEvaluate(\"0.1+0.2\")#</cfoutput>"));
        assertEquals("m", run("<cftry><cfthrow message=\"m\"><cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>"));
    }
}

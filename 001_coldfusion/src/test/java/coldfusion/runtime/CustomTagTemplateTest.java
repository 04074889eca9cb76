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

/** Custom tags: cf_name, cfmodule, cfimport, their scopes, cfexit and the base tag functions. */
public class CustomTagTemplateTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Creates parent folders for names such as "tags/hello.cfm".
     */
    private File write(String name, String text) throws Exception {
        File f = new File(dir.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private String run(String page) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(write("t.cfm", page), new MockHttpServletRequest(), response);
        return response.getContentAsString();
    }

    @Test
    public void customTagsRunWithTheirScopes() throws Exception {
        // In start mode the tag sets said in the caller, while v stays in the tag's own scope. In
        // end mode it uppercases the body's output.
        write("hello.cfm", "<cfoutput>[#thisTag.executionMode# #attributes.name# #thisTag.hasEndTag#]</cfoutput>"
                + "<cfif thisTag.executionMode eq 'end'><cfset thisTag.generatedContent = UCase(thisTag.generatedContent)>"
                + "<cfelse><cfset caller.said = attributes.name><cfset v = 1></cfif>");
        write("tags/hello.cfm", "<cfoutput>{#attributes.name#}</cfoutput>");
        // x has no end tag, so only start runs and the page cannot see v (NO). y runs start and
        // end, and its body "body y" is uppercased. The self-closed imported tag runs twice:
        // {z}{z}. An unknown prefix such as soap:Body passes through as text. cfmodule takes its
        // attributes from attributecollection.
        assertEquals("[start x NO]x,NO|[start y YES][end y YES]BODY Y|{z}{z}|<soap:Body a='1'>{w}{w}2</soap:Body>|[start m NO]",
                run("<cf_hello name='x'><cfoutput>#said#,#isDefined('v')#|</cfoutput>"
                        + "<cf_hello name='y'>body <cfoutput>#said#</cfoutput></cf_hello>|<cfimport taglib='tags' prefix='t'>"
                        + "<t:hello name='z'/>|<soap:Body a='1'><t:hello name='w'/><cfoutput>#1+1#</cfoutput></soap:Body>|<cfmodule template='hello.cfm' attributecollection='#{name:'m'}#'>"));
    }

    @Test
    public void selfClosedTagsRunStartAndEnd() throws Exception {
        write("mode.cfm", "<cfoutput>[#thisTag.executionMode# #thisTag.hasEndTag#]</cfoutput>");
        // A self-closed call counts as having an end tag and runs both modes; an unclosed call
        // runs start only.
        assertEquals("[start YES][end YES]|[start YES][end YES]|[start NO]",
                run("<cf_mode/>|<cfmodule template='mode.cfm'/>|<cf_mode>"));
    }

    @Test
    public void cfexitAndNestedBaseTags() throws Exception {
        // count is set to 0 in start and incremented in end; method='loop' reruns the body until
        // count reaches 3.
        write("outer.cfm", "<cfset n = 'o'><cfif thisTag.executionMode eq 'start'><cfset count = 0><cfelse>"
                + "<cfset count++><cfif count lt 3><cfexit method='loop'></cfif></cfif>");
        // The base tag list runs innermost first. Each pass of the loop shows inner the current
        // count: 0, 1, 2.
        write("inner.cfm", "<cfoutput>#GetBaseTagList()#:#GetBaseTagData('cf_outer').count#;</cfoutput>");
        // exitTag in start mode skips the body and the rest of the tag, so neither "body" nor
        // "never" appears.
        write("skip.cfm", "<cfexit method='exitTag'>never");
        assertEquals("CF_INNER,CF_OUTER:0;CF_INNER,CF_OUTER:1;CF_INNER,CF_OUTER:2;|",
                run("<cf_outer><cf_inner></cf_outer><cf_skip>body</cf_skip>|"));
    }

    @Test
    public void missingTagFailsAndCfexitOutsideATagEndsThePage() throws Exception {
        // cfexit outside any custom tag ends the page, so "after" is never output.
        assertEquals("Cannot find the template of the custom tag CF_NOTHERE.",
                run("<cftry><cf_nothere><cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry><cfexit>after"));
    }
}

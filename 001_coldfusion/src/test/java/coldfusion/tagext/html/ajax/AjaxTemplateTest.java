package coldfusion.tagext.html.ajax;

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

/** The Ajax helpers from a template. */
public class AjaxTemplateTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Writes the CFML to a fresh temp file as UTF-8, runs it as a template and returns the
     * response body.
     */
    private String run(String cfml, MockHttpServletRequest request) throws Exception {
        File f = dir.newFile();
        Files.write(f.toPath(), cfml.getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, request, response);
        return response.getContentAsString();
    }

    @Test
    public void ajaxLinkAndOnLoad() throws Exception {
        // Outside a container, AjaxLink outputs the URL unchanged, and AjaxOnLoad appends a script
        // that calls the named function on the window load event.
        String page = "<cfoutput>#AjaxLink(\"a.cfm?q='1'</\")#|</cfoutput><cfset AjaxOnLoad('init')>";
        assertEquals("a.cfm?q='1'</|<script type=\"text/javascript\">\nwindow.addEventListener(\"load\", function() { init(); });\n</script>\n",
                run(page, new MockHttpServletRequest()));
        MockHttpServletRequest inContainer = new MockHttpServletRequest();
        // With a container id on the request, AjaxLink gives a javascript: navigate call to that
        // container, with quotes and "</" escaped.
        inContainer.setAttribute(HtmlAssembler.CONTAINER_ID, "d1");
        assertEquals("javascript:ColdFusion.navigate('a.cfm?q=\\'1\\'<\\/', 'd1');|", run("<cfoutput>#AjaxLink(\"a.cfm?q='1'</\")#|</cfoutput>", inContainer));
    }
}

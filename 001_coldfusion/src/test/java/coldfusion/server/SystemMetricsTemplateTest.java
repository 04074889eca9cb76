package coldfusion.server;

import static org.junit.Assert.assertEquals;

import coldfusion.runtime.TemplatePage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** System metrics from a template. */
public class SystemMetricsTemplateTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The services are static, so they are cleared after each test.
     */
    @After
    public void tearDown() {
        ServiceFactory.setMetricsService(null);
        ServiceFactory.setSecurityService(null);
    }

    private String run(String cfml) throws Exception {
        File f = dir.newFile();
        Files.write(f.toPath(), cfml.getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        return response.getContentAsString();
    }

    @Test
    public void systemFunctionsFromATemplate() throws Exception {
        ServiceFactory.setMetricsService(new MetricsServiceImpl());
        ServiceFactory.setSecurityService(new coldfusion.security.SecurityManager(null, null, null, dir.getRoot().getPath(), null, null));
        // The expected output depends only on ranges: CPU usage 0 to 100, free memory above 0 and
        // at most total. DBHits is 0 because the template runs no query.
        String out = run("<cfset c = GetCpuUsage(50)><cfset f = GetSystemFreeMemory()><cfset t = GetSystemTotalMemory()>"
                + "<cfset p = GetMetricData('perf_monitor')><cfoutput>#c GTE 0 AND c LTE 100#|#f GT 0 AND f LTE t#"
                + "|#StructKeyList(p)#|#GetMetricData('DBHits')#</cfoutput>"
                + "<cftry><cfset GetMetricData('nosuch')><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>");
        assertEquals("YES|YES|DBHits,PageHits,AvgReqTime,AvgDBTime|0|The metric nosuch is not a known metric.", out);
    }
}

package coldfusion.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.CFPage;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Test;

/** The built-in functions of CFPage report their calls to the monitor of the request. */
public class RequestMonitorEventProcessorTest {

    private final CFPage page = new CFPage() {};

    @After
    public void tearDown() {
        RequestMonitorData.teardown();
        RequestMonitorEventProcessor.load(null);
    }

    /** A monitored request counts each call; a call that threw counts but never ends. */
    @Test
    public void countsTheBuiltInFunctionsAPageCalled() {
        RequestMonitorEventProcessor.load(new MonitoringServiceImpl(new File("none")) {
            public boolean isMonitoringEnabled() {
                return true;
            }
        });
        RequestMonitorData data = RequestMonitorData.setup();
        data.setDoMonitor(true);
        page.ImageNew();
        page.ImageNew();
        try {
            page.ImageNew(null);
            fail();
        } catch (RuntimeException expected) {
        }
        page.GetReadableImageFormats();
        List calls = data.getFunctionCalls();
        assertEquals(2, calls.size());
        RequestMonitorData.FunctionStat imageNew = (RequestMonitorData.FunctionStat) calls.get(0);
        assertEquals("ImageNew", imageNew.name);
        assertEquals(3, imageNew.calls);
        assertEquals(2, imageNew.completed);
        RequestMonitorData.FunctionStat formats = (RequestMonitorData.FunctionStat) calls.get(1);
        assertEquals(1, formats.completed);
    }

    /** With monitoring off (or no monitor at all) the functions run and nothing is recorded. */
    @Test
    public void recordsNothingWhenMonitoringIsOff() {
        RequestMonitorData data = RequestMonitorData.setup();
        data.setDoMonitor(true);
        assertTrue(page.ImageNew() != null);
        assertTrue(data.getFunctionCalls().isEmpty());
    }
}

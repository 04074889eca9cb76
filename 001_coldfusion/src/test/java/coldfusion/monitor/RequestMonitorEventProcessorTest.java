package coldfusion.monitor;

import static org.junit.Assert.assertTrue;

import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.CFPage;
import java.io.File;
import org.junit.After;
import org.junit.Test;

/** The built-in functions of CFPage report their calls to the monitor of the request. */
public class RequestMonitorEventProcessorTest {

    private final CFPage page = new CFPage() {};

    @After
    public void tearDown() {
        // Clears this thread's request data and unloads the service, so no monitor stays attached
        // for other tests.
        RequestMonitorData.teardown();
        RequestMonitorEventProcessor.load(null);
    }

    /** With monitoring off the functions run and nothing is recorded, even in a monitored request. */
    @Test
    public void recordsNothingWhenMonitoringIsOff() {
        // No file exists at this path, so the service starts with monitoring off.
        RequestMonitorEventProcessor.load(new MonitoringServiceImpl(new File("none")));
        RequestMonitorData data = RequestMonitorData.setup();
        // The request itself is marked monitored, so an empty result can only come from the
        // service being off.
        data.setDoMonitor(true);
        assertTrue(page.ImageNew() != null);
        assertTrue(data.getFunctionCalls().isEmpty());
    }
}

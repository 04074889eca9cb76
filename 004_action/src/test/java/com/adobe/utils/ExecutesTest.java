package com.adobe.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExecutesTest {

    @Test
    public void quotedArgumentStaysOneAndOutputIsReturned() {
        // Needs printf on the path. The quoted format and "a b" each reach printf as one argument.
        assertEquals("[a b][c]", Executes.exec("printf \"[%s]\" \"a b\" c", true, null));
    }

    @Test
    public void serviceStatesAreReadFromTheOutput() {
        // Only the echoed text is matched, so echo stands in for the service query.
        assertFalse(Executes.isServiceExists("echo The specified service does not exist as an installed service.", "/", null));
        assertTrue(Executes.isServiceExists("echo SERVICE_NAME: x", "/", null));
        assertFalse(Executes.isServiceRunning("echo STATE : 1 STOPPED", null));
    }
}

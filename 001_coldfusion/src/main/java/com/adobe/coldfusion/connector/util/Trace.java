package com.adobe.coldfusion.connector.util;

/**
 * Trace output of the connector installer, on when the system property connector.trace is true.
 */
public class Trace
{
    /**
     * Read once when the class loads; setting the property later has no effect unless ci is
     * assigned.
     */
    public static boolean ci = Boolean.getBoolean("connector.trace");

    public static void trace(String msg)
    {
        System.err.println(msg);
    }
}

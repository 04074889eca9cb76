package com.adobe.coldfusion.connector.connectorinstaller;

/**
 * The state of a web server's service: its run state (RUNNING, STOPPED, ... or null when unknown)
 * and whether its start is disabled.
 */
public class WebServerState
{
    private final String state;
    private final boolean disabled;

    WebServerState(String state, boolean disabled)
    {
        this.state = state;
        this.disabled = disabled;
    }

    /**
     * Only the exact words count; a null or pending state such as START_PENDING is neither started
     * nor stopped.
     */
    public boolean isStarted()
    {
        return "RUNNING".equals(state);
    }

    public boolean isStopped()
    {
        return "STOPPED".equals(state);
    }

    public boolean isDisabled()
    {
        return disabled;
    }
}

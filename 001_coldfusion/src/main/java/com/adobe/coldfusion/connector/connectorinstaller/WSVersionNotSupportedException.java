package com.adobe.coldfusion.connector.connectorinstaller;

/**
 * The web server's version is not one the connector supports.
 */
public class WSVersionNotSupportedException extends ConnectorInstallerException
{
    /**
     * A ConnectorInstallerException, so WSConfig prints only its message.
     */
    public WSVersionNotSupportedException(String msg)
    {
        super(msg);
    }
}

package com.adobe.coldfusion.connector.connectorinstaller;

/**
 * A failure of the connector installer, with a message for the user.
 */
public class ConnectorInstallerException extends Exception
{
    /**
     * WSConfig prints this message as it is, without the class name.
     */
    public ConnectorInstallerException(String msg)
    {
        super(msg);
    }
}

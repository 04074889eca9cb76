package com.adobe.coldfusion.connector.connectorinstaller;

/**
 * The web server could not be started, stopped or queried.
 */
public class WebServerException extends ConnectorInstallerException
{
    public WebServerException(String webServer, String msg)
    {
        // The message is prefixed with the server name, e.g. "Apache: " + msg.
        super(webServer + ": " + msg);
    }
}

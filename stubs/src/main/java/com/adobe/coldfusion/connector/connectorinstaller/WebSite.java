// Stand-in for an IIS web site as the Windows IIS bridge reports it: its name, its metabase key
// (the site number; "0" is the pseudo-site "All" that stands for every site).
package com.adobe.coldfusion.connector.connectorinstaller;

public class WebSite
{
    private final String siteName;
    private final String metabaseKey;

    WebSite(String siteName, String metabaseKey)
    {
        this.siteName = siteName;
        this.metabaseKey = metabaseKey;
    }

    public String getSiteName()
    {
        return siteName;
    }

    public String getMetabaseKey()
    {
        return metabaseKey;
    }

    public boolean isGlobalSite()
    {
        return metabaseKey.equals("0");
    }
}

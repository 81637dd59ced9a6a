package com.zoho.datasources.ftp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP proxy an FTP, FTPS or SFTP connection goes through, read from the same proxy_* keys as the tap config.
 */
public class FTPHttpProxyConfig
{
    private final String proxyHostName;
    private final int proxyPort;
    private final String proxyUserName;
    private final String proxyPassword;

    public FTPHttpProxyConfig(JSONObject context) throws JSONException
    {
        proxyHostName = context.getString("proxy_hostname");
        proxyPort = context.getInt("proxy_port");
        proxyUserName = context.optString("proxy_username", null);
        proxyPassword = context.optString("proxy_password", null);
    }

    public String getProxyHostName()
    {
        return proxyHostName;
    }

    public int getProxyPort()
    {
        return proxyPort;
    }

    public String getProxyUserName()
    {
        return proxyUserName;
    }

    public String getProxyPassword()
    {
        return proxyPassword;
    }
}

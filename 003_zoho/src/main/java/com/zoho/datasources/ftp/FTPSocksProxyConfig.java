package com.zoho.datasources.ftp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SOCKS5 proxy an SFTP connection goes through; it is read from the same proxy_* keys as the HTTP proxy.
 */
public class FTPSocksProxyConfig extends FTPHttpProxyConfig
{
    public FTPSocksProxyConfig(JSONObject context) throws JSONException
    {
        super(context);
    }
}

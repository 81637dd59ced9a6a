/*
 * Turns a JSON connection context into the settings an FTP, FTPS or SFTP connection needs: host,
 * port, credentials, server type, timeouts, keep-alive values, proxy choice, authentication type,
 * key material and extra JSch options. All parsing happens in the constructor. The getters are
 * then read when a connection is opened, for example by FTPUtil, which picks an FTP client or a
 * JSch session from these values. Settings missing from the context keep the defaults given in the
 * field declarations.
 */
package com.zoho.datasources.ftp;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ftp Config
 *
 */
public class FTPConfig
{
    private int port;
    private String hostName;
    private String userName;
    private String password;
    private String privateKey;
    private String passphrase = null;
    private FTPUtil.FTPAuthenticationType ftpAuthenticationType;
    private FTPHttpProxyConfig ftpHttpProxyConfig;
    private FTPSocksProxyConfig ftpSocksProxyConfig;
    private FTPUtil.FTPTYPE ftpType;
    private boolean canUseHttpProxy = false;
    private boolean canUseSocksProxy = false;
    /**
     * The default is 60000 milliseconds; FTPUtil passes this value as the FTP connect timeout and
     * as the JSch session connect timeout.
     */
    private int connectionTimeOut = 60000;
    /**
     * The default is 12000; FTPUtil passes it to setDataTimeout, so it limits waits on the FTP
     * data connection rather than the initial connect.
     */
    private int connectionReadTimeOut = 12000;
    /**
     * The defaults are 10000 and 9; FTPUtil hands these to JSch, only for SFTP sessions, as the
     * keep-alive interval and the number of unanswered keep-alives allowed.
     */
    private Integer serverAliveInterval = 10000;
    private Integer serverAliveIntervalCount = 9;
    private boolean canUseEPSVMode;
    private boolean isSetIpAddressFromPasvResponse = false;
    /**
     * Starts as an empty object so that FTPUtil can iterate its keys without a null check when no
     * jschConfigs entry is given.
     */
    private JSONObject jschConfigAlgorithmsToSupport = new JSONObject();

    /**
     * The keys port, hostname and ftpservertype are required: getInt and getString throw
     * JSONException when any of them is missing or has the wrong type. Every other key is
     * optional.
     */
    public FTPConfig(JSONObject context) throws JSONException
    {
        setPort(context.getInt("port"));
        setHostName(context.getString("hostname"));
        // The second clause is always true once the first holds, so the test reduces to a username
        // that is present and non-empty; an absent username or "" falls back to anonymous.
        if (context.has("username") && (!context.has("username") || context.getString("username").length() > 0))
        {
            setUserName(context.getString("username"));
        }
        else
        {
            setUserName("anonymous");
        }
        // opt returns null when password is absent, so the password may be null; a non-string
        // value would make the cast throw ClassCastException.
        setPassword((String) context.opt("password"));
        // The lookup matches the exact, case-sensitive name, such as "FTP" or "SSH"; a name that
        // matches nothing stores null.
        setFtpType(FTPUtil.FTPTYPE.getFTPForName(context.getString("ftpservertype")));
        if (context.has("zs.connection.timeout"))
        {
            setConnectionTimeOut(context.getInt("zs.connection.timeout"));
        }
        if (context.has("zs.connection.read.timeout"))
        {
            setConnectionReadTimeOut(context.getInt("zs.connection.read.timeout"));
        }
        if (context.has("zs.sftp.server.alive.interval"))
        {
            setServerAliveInterval(context.getInt("zs.sftp.server.alive.interval"));
        }
        if (context.has("zs.sftp.server.alive.interval.count"))
        {
            setServerAliveIntervalCount(context.getInt("zs.sftp.server.alive.interval.count"));
        }
        // Once useSocksProxy is present, the useHttpProxy key is never read, so SOCKS wins. The
        // SOCKS settings are built even when that flag is false, while the HTTP settings are built
        // only when their flag is true.
        if (context.has("useSocksProxy"))
        {
            setCanUseSocksProxy(context.getBoolean("useSocksProxy"));
            setFtpSocksProxyConfig(new FTPSocksProxyConfig(context));
        }
        else if (context.has("useHttpProxy"))
        {
            setCanUseHttpProxy(context.getBoolean("useHttpProxy"));
            if (isCanUseHttpProxy())
            {
                setFtpHttpProxyConfig(new FTPHttpProxyConfig(context));
            }
        }
        setCanUseEPSVMode(context.optBoolean("zdp.ftp.epsv", false));
        // ftp_auth_type is read as text and then parsed, and the default "0" gives PASSWORD. An
        // unknown id such as 7 also gives PASSWORD, while non-numeric text throws
        // NumberFormatException.
        setFtpAuthenticationType(FTPUtil.FTPAuthenticationType.getFTPAuthenticationType(Integer.parseInt(context.optString("ftp_auth_type", "0"))));
        if (context.has("private_key"))
        {
            setPrivateKey(context.getString("private_key"));
        }
        if (context.has("public_key_auth") && context.getJSONObject("public_key_auth").has("passphrase"))
        {
            setPassphrase(context.getJSONObject("public_key_auth").getString("passphrase"));
        }
        if(context.has("jschConfigs")) {
            // jschConfigs must hold a JSON object encoded as a string, not a nested object,
            // because it is read with getString and then parsed again.
            setJschConfigAlgorithmsToSupport(new JSONObject(context.getString("jschConfigs")));
        }
        if(context.has("ftp.setipaddressfromresponse")) {
            setSetIpAddressFromPasvResponse(context.getBoolean("ftp.setipaddressfromresponse"));
        }
    }

    /**
     * Returns null, not an empty array, when no passphrase was given under public_key_auth.
     */
    public byte[] getPassphrase()
    {
        return passphrase == null ? null : passphrase.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Encodes the stored key as UTF-8. This requires a private_key in the context or a prior
     * setPrivateKey call, because otherwise the field is null.
     */
    public byte[] getPrivateKey()
    {
        return privateKey.getBytes(StandardCharsets.UTF_8);
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setPrivateKey(String privateKey)
    {
        this.privateKey = privateKey;
    }

    public void setPassphrase(String passphrase)
    {
        this.passphrase = passphrase;
    }

    public void setFtpAuthenticationType(FTPUtil.FTPAuthenticationType ftpAuthenticationType)
    {
        this.ftpAuthenticationType = ftpAuthenticationType;
    }

    public void setFtpHttpProxyConfig(FTPHttpProxyConfig ftpHttpProxyConfig)
    {
        this.ftpHttpProxyConfig = ftpHttpProxyConfig;
    }

    public void setFtpSocksProxyConfig(FTPSocksProxyConfig ftpSocksProxyConfig)
    {
        this.ftpSocksProxyConfig = ftpSocksProxyConfig;
    }

    public void setFtpType(FTPUtil.FTPTYPE ftpType)
    {
        this.ftpType = ftpType;
    }

    public void setCanUseHttpProxy(boolean canUseHttpProxy)
    {
        this.canUseHttpProxy = canUseHttpProxy;
    }

    public void setCanUseSocksProxy(boolean canUseSocksProxy)
    {
        this.canUseSocksProxy = canUseSocksProxy;
    }

    public void setConnectionTimeOut(int connectionTimeOut)
    {
        this.connectionTimeOut = connectionTimeOut;
    }

    public void setConnectionReadTimeOut(int connectionReadTimeOut)
    {
        this.connectionReadTimeOut = connectionReadTimeOut;
    }

    public void setServerAliveInterval(Integer serverAliveInterval)
    {
        this.serverAliveInterval = serverAliveInterval;
    }

    public void setServerAliveIntervalCount(Integer serverAliveIntervalCount)
    {
        this.serverAliveIntervalCount = serverAliveIntervalCount;
    }

    public void setCanUseEPSVMode(boolean canUseEPSVMode)
    {
        this.canUseEPSVMode = canUseEPSVMode;
    }

    public void setSetIpAddressFromPasvResponse(boolean setIpAddressFromPasvResponse) {
        isSetIpAddressFromPasvResponse = setIpAddressFromPasvResponse;
    }

    public void setJschConfigAlgorithmsToSupport(JSONObject jschConfigAlgorithmsToSupport) {
        this.jschConfigAlgorithmsToSupport = jschConfigAlgorithmsToSupport;
    }

    public int getPort()
    {
        return port;
    }

    public String getHostName()
    {
        return hostName;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }

    public FTPUtil.FTPAuthenticationType getFtpAuthenticationType()
    {
        return ftpAuthenticationType;
    }

    public FTPHttpProxyConfig getFtpHttpProxyConfig()
    {
        return ftpHttpProxyConfig;
    }

    public FTPSocksProxyConfig getFtpSocksProxyConfig()
    {
        return ftpSocksProxyConfig;
    }

    public FTPUtil.FTPTYPE getFtpType()
    {
        return ftpType;
    }

    public boolean isCanUseHttpProxy()
    {
        return canUseHttpProxy;
    }

    public boolean isCanUseSocksProxy()
    {
        return canUseSocksProxy;
    }

    public int getConnectionTimeOut()
    {
        return connectionTimeOut;
    }

    public int getConnectionReadTimeOut()
    {
        return connectionReadTimeOut;
    }

    public Integer getServerAliveInterval()
    {
        return serverAliveInterval;
    }

    public Integer getServerAliveIntervalCount()
    {
        return serverAliveIntervalCount;
    }

    public boolean isCanUseEPSVMode()
    {
        return canUseEPSVMode;
    }

    public boolean isSetIpAddressFromPasvResponse() { return isSetIpAddressFromPasvResponse; }

    public JSONObject getJschConfigAlgorithmsToSupport() {
        return jschConfigAlgorithmsToSupport;
    }
}

/*
 * Opens authenticated connections from an FTPConfig. getFtpClientConnection builds a commons-net
 * FTP or FTPS client, optionally through an HTTP proxy, then connects, logs in and sets binary
 * passive transfers. getSftpClientConnection builds and connects a JSch SSH session, optionally
 * through a SOCKS5 or HTTP proxy. Two enums map configured names and ids to server types and
 * authentication methods, and each connection returned is open and must be disconnected by the
 * caller.
 */
package com.zoho.datasources.ftp;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.zoho.datasources.ftp.log.FTPLogger;
import com.zoho.datasources.ftp.log.JSchLogger;
import com.zoho.datasources.ftp.log.ZDFTPClientLogger;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.json.JSONObject;

/**
 * FTP Tap Utils
 *
 */
public class FTPUtil
{
    public enum FTPTYPE
    {
        /**
         * The constructor takes its arguments in the order type, port, name, so FTP is type 0 on
         * port 21 and IMPLICIT_FTP is type 2 on port 990.
         */
        FTP(0, 21, "FTP"), EXPLICIT_FTP(1, 21, "EXPLICIT"), IMPLICIT_FTP(2, 990, "IMPLICIT"), SSH(3, 22, "SSH");

        final int port, type;
        final String name;

        FTPTYPE(int type, int port, String name)
        {
            this.port = port;
            this.type = type;
            this.name = name;
        }

        /**
         * Compares with equals, so matching is exact and case-sensitive: "ssh" finds nothing and
         * null is returned.
         */
        public static FTPTYPE getFTPForName(String name)
        {
            for (FTPTYPE ftpType : FTPTYPE.values())
            {
                if (ftpType.getName().equals(name))
                {
                    return ftpType;
                }
            }
            return null;
        }

        public int getPort()
        {
            return port;
        }

        public int getType()
        {
            return type;
        }

        public String getName()
        {
            return name;
        }
    }

    public enum FTPAuthenticationType
    {
        PASSWORD(0, "password","password"), PUBLIC_KEY(1, "public_key", "publickey");

        final int id;
        final String name;
        /**
         * This value is passed to JSch as PreferredAuthentications; for PUBLIC_KEY it is
         * "publickey", not the name "public_key".
         */
        final String preferredAuthenticationsJSCH;

        FTPAuthenticationType(int id, String name, String preferredAuthenticationsJSCH)
        {
            this.id = id;
            this.name = name;
            this.preferredAuthenticationsJSCH = preferredAuthenticationsJSCH;
        }

        /**
         * Both lookups fall back to PASSWORD instead of returning null, so an unknown id or name
         * still yields a usable type.
         */
        public static FTPAuthenticationType getFTPAuthenticationType(int id)
        {
            for (FTPAuthenticationType ftpAuthenticationType : FTPAuthenticationType.values())
            {
                if (ftpAuthenticationType.getId() == id)
                {
                    return ftpAuthenticationType;
                }
            }
            return PASSWORD;
        }

        public static FTPAuthenticationType getFTPAuthenticationType(String name)
        {
            for (FTPAuthenticationType ftpAuthenticationType : FTPAuthenticationType.values())
            {
                if (ftpAuthenticationType.getName().equals(name))
                {
                    return ftpAuthenticationType;
                }
            }
            return PASSWORD;
        }

        public int getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public String getPreferredAuthenticationsJSCH()
        {
            return preferredAuthenticationsJSCH;
        }
    }

    public static FTPClient getFtpClientConnection(FTPConfig ftpConfig) throws Exception
    {
        return getFtpClientConnection(ftpConfig, false, null);
    }

    public static FTPClient getFtpClientConnection(FTPConfig ftpConfig, boolean isLoggerEnabled, ZDFTPClientLogger zdftpClientLogger) throws Exception
    {
        boolean useProxy = ftpConfig.isCanUseHttpProxy();
        // Only IMPLICIT_FTP turns on implicit mode; EXPLICIT_FTP, and any other type that is not
        // FTP, takes the FTPS branch below in explicit mode.
        boolean isImplicit = ftpConfig.getFtpType().equals(FTPTYPE.IMPLICIT_FTP);
        FTPClient ftpClient = null;
        if (FTPTYPE.FTP.equals(ftpConfig.getFtpType()))
        {
            //if FTP, then proceed with plain ftp or http proxy based on useproxy config parameter
            if (useProxy)
            {
                ftpClient = new FTPHTTPClient(ftpConfig.getFtpHttpProxyConfig().getProxyHostName(), ftpConfig.getFtpHttpProxyConfig().getProxyPort(), ftpConfig.getFtpHttpProxyConfig().getProxyUserName(), ftpConfig.getFtpHttpProxyConfig().getProxyPassword());
            }
            else
            {
                ftpClient = new FTPClient();
            }

        }
        else
        {
            //if FTPS, then proceed with plain ftps or ftps through http proxy based on useproxy config parameter
            if (useProxy)
            {
                ftpClient = new FTPSHTTPClient(ftpConfig.getFtpHttpProxyConfig().getProxyHostName(), ftpConfig.getFtpHttpProxyConfig().getProxyPort(), ftpConfig.getFtpHttpProxyConfig().getProxyUserName(), ftpConfig.getFtpHttpProxyConfig().getProxyPassword(), isImplicit);
                ((FTPSHTTPClient) ftpClient).initContext();
            }
            else
            {
                ftpClient = new FTPSClient(isImplicit); //for explicit ftpclient.auth() will be called eventually by commons net
            }
        }

        // The timeouts are applied before connect so that the connect timeout covers the TCP
        // connect itself.
        ftpClient.setDataTimeout(ftpConfig.getConnectionReadTimeOut());
        ftpClient.setConnectTimeout(ftpConfig.getConnectionTimeOut());
        // The listener is attached before connect so the server greeting and the login exchange
        // are logged as well.
        if (isLoggerEnabled)
        {
            ftpClient.addProtocolCommandListener(new FTPLogger(zdftpClientLogger));
        }
        // connect sits outside the try, so a failure here propagates with no disconnect attempt;
        // only failures after the socket is open are cleaned up below.
        ftpClient.connect(ftpConfig.getHostName(), ftpConfig.getPort());
        try
        {
            // Passive mode only changes client-side state, so setting it before login covers every
            // later data transfer.
            ftpClient.enterLocalPassiveMode();
            // login returns false on rejection instead of throwing, so the reply text is put into
            // the IOException to keep the server's reason.
            if (!ftpClient.login(ftpConfig.getUserName(), ftpConfig.getPassword()))
            {
                throw new IOException("FTP login failed: " + ftpClient.getReplyString());
            }
            // Binary mode avoids line-ending conversion. For the EXPLICIT and IMPLICIT types, the
            // steps below end with PBSZ 0 and PROT P, which request a protected data channel.
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            ftpClient.setUseEPSVwithIPv4(ftpConfig.isCanUseEPSVMode());
            if(ftpConfig.isSetIpAddressFromPasvResponse()) {
                ftpClient.setIpAddressFromPasvResponse(true);
            }
            //ssl
            if (ftpConfig.getFtpType().getType() == FTPTYPE.IMPLICIT_FTP.getType() || ftpConfig.getFtpType().getType() == FTPTYPE.EXPLICIT_FTP.getType())
            {
                ((FTPSClient) ftpClient).execPBSZ(0L);
                ((FTPSClient) ftpClient).execPROT("P");
            }
        }
        catch (Exception e)
        {
            // Any failure after connect closes the socket, ignoring errors from disconnect itself,
            // and rethrows the original exception so the caller sees the real cause.
            try
            {
                ftpClient.disconnect();
            }
            catch (IOException ignored)
            {
            }
            throw e;
        }
        return ftpClient;
    }

    public static Session getSftpClientConnection(FTPConfig ftpConfig) throws Exception
    {
        return getSftpClientConnection(ftpConfig, false, null);
    }

    public static Session getSftpClientConnection(FTPConfig ftpConfig, boolean isLoggerEnabled, ZDFTPClientLogger zdftpClientLogger) throws Exception
    {
        Session session = null;
        JSch jSch = new JSch();
        if (isLoggerEnabled)
        {
            // JSch.setLogger is static, so the logger applies to every JSch instance in the
            // process and stays set after this method returns.
            JSch.setLogger(new JSchLogger(zdftpClientLogger));
        }
        session = jSch.getSession(ftpConfig.getUserName(), ftpConfig.getHostName(), ftpConfig.getPort());
        session.setConfig("PreferredAuthentications", ftpConfig.getFtpAuthenticationType().getPreferredAuthenticationsJSCH());
        if (ftpConfig.getFtpAuthenticationType().equals(FTPAuthenticationType.PASSWORD))
        {
            session.setPassword(ftpConfig.getPassword());
        }
        else
        {
            // For public-key auth, the host name serves as the identity label, the key bytes come
            // from FTPConfig and no separate public key is given; the passphrase may be null.
            jSch.addIdentity(ftpConfig.getHostName(), ftpConfig.getPrivateKey(), null, ftpConfig.getPassphrase());
        }
        // SOCKS takes priority over HTTP when both flags are set, which matches the order in which
        // FTPConfig reads them.
        if (ftpConfig.isCanUseSocksProxy())
        {
            ProxySOCKS5 proxySOCKS5 = new ProxySOCKS5(ftpConfig.getFtpSocksProxyConfig().getProxyHostName(), ftpConfig.getFtpSocksProxyConfig().getProxyPort());
            proxySOCKS5.setUserPasswd(ftpConfig.getFtpSocksProxyConfig().getProxyUserName(), ftpConfig.getFtpSocksProxyConfig().getProxyPassword());
            session.setProxy(proxySOCKS5);
        }
        else if (ftpConfig.isCanUseHttpProxy())
        {
            ProxyHTTP proxyHTTP = new ProxyHTTP(ftpConfig.getFtpHttpProxyConfig().getProxyHostName(), ftpConfig.getFtpHttpProxyConfig().getProxyPort());
            proxyHTTP.setUserPasswd(ftpConfig.getFtpHttpProxyConfig().getProxyUserName(), ftpConfig.getFtpHttpProxyConfig().getProxyPassword());
            session.setProxy(proxyHTTP);
        }
        Properties properties = new Properties();
        // With StrictHostKeyChecking set to no, JSch accepts unknown host keys. Entries from
        // jschConfigs are added after this one, so they can replace it or add algorithm lists, and
        // each value must be a string because getString throws JSONException otherwise.
        properties.put("StrictHostKeyChecking", "no");
        JSONObject jschAlgorithmsJson = ftpConfig.getJschConfigAlgorithmsToSupport();
        Iterator<String> keys  = jschAlgorithmsJson.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            properties.put(key,jschAlgorithmsJson.getString(key));
        }
        session.setConfig(properties);
        // The connect timeout is in milliseconds, and the keep-alive settings are applied to the
        // session only after it has connected.
        session.connect(ftpConfig.getConnectionTimeOut());
        session.setServerAliveInterval(ftpConfig.getServerAliveInterval());
        session.setServerAliveCountMax(ftpConfig.getServerAliveIntervalCount());
        return session;
    }

    /**
     * Trims the path, then strips trailing slashes one at a time by recursion while keeping a lone
     * root. For example, " /data/in// " becomes "/data/in", and "//" becomes "/" because a path of
     * length 1 is returned as is. The path must not be null.
     */
    public static String validatePath(String path)
    {
        path = path.trim();
        if (path.length() > 1 && path.endsWith("/"))
        {
            return validatePath(path.substring(0, path.length() - 1));
        }
        else
        {
            return path;
        }
    }


    /**
     * Prefixes the message with the epoch milliseconds at call time, giving text like "Current
     * millis :: <millis>; Message : started".
     */
    public static String formattLogMessage(String msg)
    {
        return "Current millis :: " + System.currentTimeMillis() + "; Message : " + msg;
    }
}

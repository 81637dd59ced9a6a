/*
 * Opens a JDBC connection that reaches the database through a local SSH port forward. The
 * constructor calls getConnection, which puts credentials and, for Oracle with SSL, driver
 * settings into the shared info properties, then delegates to getDBConnection. getConstructedURL
 * starts the tunnel and points the JDBC URL at localhost and the forwarded port. Any failure
 * disconnects the tunnel before the exception is rethrown.
 */
package com.zoho.tap.database.dbconnection;

import com.zoho.tap.database.dbconnection.constants.CloudDBConstants;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SSHTunneledConnection extends AbstractDBConnection implements CloudDBConstants {

    private static final Logger LOGGER = Logger.getLogger(SSHTunneledConnection.class.getName());
    int boundPort;
    SSHTunneling sshTunnel;

    public SSHTunneledConnection(JSONObject config) throws Exception {
        super(config);
        this.dbConn = getConnection();
    }

    @Override
    protected String getConstructedURL(String jdbcurl) throws Exception {
        // The tunnel must be connected before the URL is rewritten, because tunnelL is what
        // returns the local port the forward listens on.
        sshTunnel = SSHTunneling.getLocalSSHTunnel(hostName, port, config);
        boundPort = sshTunnel.tunnelL();
        info.put("port", "" + boundPort);
        // replaceAll treats hostName and the placeholder as regular expressions; for example, a
        // host dbhost with bound port 50123 turns a URL containing dbhost and <PORT> into one with
        // localhost and 50123.
        jdbcurl = jdbcurl.replaceAll(hostName, "localhost");
        return jdbcurl.replaceAll("<PORT>", String.valueOf(boundPort));
    }

    @Override
    public Connection getConnection() throws Exception {
        try {
            info.put("user", userName);
            info.put("password", password);
            if (dbType == ORACLE && useSSL) {
                info.setProperty("oracle.net.ssl_cipher_suites",
                        "(SSL_DH_anon_WITH_3DES_EDE_CBC_SHA, SSL_DH_anon_WITH_RC4_128_MD5, SSL_DH_anon_WITH_DES_CBC_SHA)");
                info.setProperty("protocol", "tcps"); //No I18N
            }
            return getDBConnection();
        } catch (Exception e) {
            // The SSH session is torn down so that a failed connect does not leave it open; the
            // original exception is then rethrown unchanged.
            closeConnection();
            throw e;
        }
    }

    @Override
    protected void closeConnection() {
        // sshTunnel stays null until getConstructedURL runs, so an earlier failure skips the
        // disconnect; errors here are only logged, so the caller's original exception is kept.
        if(sshTunnel != null) {
            try {
                sshTunnel.disconnect();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"Exception occurred while closing sshtunnel: ",e);
            }
        }
    }

    @Override
    public void killConnection() {
        // stopLocalServer removes the local forward first and then disconnects the session.
        sshTunnel.stopLocalServer();
    }
}

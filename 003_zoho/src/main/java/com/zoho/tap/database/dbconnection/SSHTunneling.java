/*
 * Opens an SSH session with JSch and sets up a local port forward to a database host, returning
 * the local port that clients connect to. getLocalSSHTunnel builds an instance from JSON settings
 * (auth type, credentials, proxy and forward timeout). tunnelL then creates the session, applies
 * the proxy, connects and records the bound port, which stopLocalServer later uses to remove the
 * forward before disconnecting. The session and jsch fields are shared by every method, so a
 * session must exist before the host key and proxy setters run. When host key checking is ASK,
 * connect can store the server's key and reconnect on a fresh session.
 */
package com.zoho.tap.database.dbconnection;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;

import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SSHTunneling {

    Session session = null;
    JSch jsch = null;
    String sshHostName;
    int sshPort;
    String sshUserName;
    int sshAuthType; // 1- password , 2- keyfile
    String sshPassword = null;
    String dbHostName;
    int dbPort;
    String privateKeyLoc;
    String passPhrase;
    boolean setProxy = false;
    /**
     * When set, closeSessionAndOpenNew applies this to each replacement session.
     */
    Properties config;  // Session Configuration

    private String proxyHostName;
    private int proxyport;
    private Proxy proxy;
    private String proxyUserName;
    private String proxyPassword;

    /**
     * With zero, connect uses the forward call without a timeout argument; any other value is
     * passed to setPortForwardingL as the timeout.
     */
    int portForwardingTimeOut;

    /**
     * Holds the local port once tunnelL succeeds and stays at PORT_NOT_ALLOCATED (-1) until then,
     * so stopLocalServer does not try to remove a forward that was never made.
     */
    int boundPort = -1;
    public static final int KNOWNHOSTCHECK_NO = 1;
    public static final int KNOWNHOSTCHECK_ASK = 2;
    public static final int KNOWNHOSTCHECK_YES = 3;
    /**
     * Maps the text settings NO, ASK and YES to the KNOWNHOSTCHECK codes. connect also compares
     * HostKeyRepository.check results against the NO and ASK values (1 and 2), so these numbers
     * matter.
     */
    public static final Map<String, Integer> HOSTKEYCHECKMAP;

    private static final Logger LOGGER = Logger.getLogger(SSHTunneling.class.getName());


    static {
        HOSTKEYCHECKMAP = new HashMap<String, Integer>();
        HOSTKEYCHECKMAP.put("NO", KNOWNHOSTCHECK_NO);
        HOSTKEYCHECKMAP.put("ASK", KNOWNHOSTCHECK_ASK);
        HOSTKEYCHECKMAP.put("YES", KNOWNHOSTCHECK_YES);
    }

    int hostKeyCheck;
    /**
     * When null, retry accepts any server key; otherwise the key's fingerprint must equal this
     * string exactly.
     */
    String acceptedFingerprint;
    /**
     * Only the exact values ADD and REPLACE let connect store a server key; any other value,
     * including null, stores nothing.
     */
    String addSSHKey;
    /**
     * The retry loops run fingerPrintChangedRetries + 1 times, which is four attempts with the
     * default of 3.
     */
    int fingerPrintChangedRetries = 3;

    public static final int PORT_NOT_ALLOCATED = -1;

    /**
     * Password authentication (auth type 1); the key file fields stay null.
     */
    public SSHTunneling(String dbHostName, int dbPort, String sshHostName, int sshPort, String sshUserName, String sshPassword) {
        this.sshHostName = sshHostName;
        this.sshPort = sshPort;
        this.sshUserName = sshUserName;
        this.sshAuthType = 1;
        this.sshPassword = sshPassword;
        this.dbHostName = dbHostName;
        this.dbPort = dbPort;
    }

    /**
     * Key file authentication (auth type 2); passPhrase may be null for an unencrypted key.
     */
    public SSHTunneling(String dbHostName, int dbPort, String sshHostName, int sshPort, String sshUserName, String privateKeyLoc, String passPhrase) {
        this.sshHostName = sshHostName;
        this.sshPort = sshPort;
        this.sshUserName = sshUserName;
        this.sshAuthType = 2;
        this.privateKeyLoc = privateKeyLoc;
        this.passPhrase = passPhrase;
        this.dbHostName = dbHostName;
        this.dbPort = dbPort;
    }

    /**
     * Builds a new JSch and session on each call. For key authentication the identity must be
     * added to jsch before getSession. It ends by setting host key checking to NO, which
     * overwrites any hostKeyCheck set before this call.
     */
    public void createSession() throws JSchException {
        jsch = new JSch();

        if(sshAuthType == 1) {
            session = jsch.getSession(sshUserName, sshHostName, sshPort);
            session.setPassword(sshPassword);
        } else {
            jsch.addIdentity(privateKeyLoc, passPhrase);
            session = jsch.getSession(sshUserName, sshHostName, sshPort);
        }
        setHostKeyCheck(KNOWNHOSTCHECK_NO);
    }

    /**
     * Connects the session, creating it first if none exists, then forwards local port 0 (any free
     * port) to dbHostName:dbPort and returns the port JSch bound.
     */
    public int connect() throws Exception {
        if (session == null) {
            createSession();
            setProxy();
        }
        try {
            session.connect();
        } catch (JSchException jschEx) {
            // Recovery applies only when hostKeyCheck is ASK and the server presented a key; any
            // other connect failure is rethrown unchanged.
            HostKey hk = session.getHostKey();

            HostKeyRepository repo = jsch.getHostKeyRepository();
            if(this.hostKeyCheck != KNOWNHOSTCHECK_ASK || hk == null) {
                throw jschEx;
            }
            String host = hk.getHost();
            byte[] key = hk.getKey().getBytes();
            int checkResult = repo.check(host, key);
            // With status 2 and addSSHKey set to ADD, the stored key for that host and type is
            // removed and then re-added. With status 1 and REPLACE, the key is only added. Any
            // other status rethrows.
            if(checkResult == KNOWNHOSTCHECK_NO || checkResult == KNOWNHOSTCHECK_ASK) {
                if(checkResult == KNOWNHOSTCHECK_ASK && checkToAdd()) {
                    replaceKeyAndTry(repo, hk);
                } else if(checkResult == KNOWNHOSTCHECK_NO && checkToReplace()) {
                    addKeyAndTry(repo, hk);
                }

            } else {
                throw jschEx;
            }
        }
        if(this.portForwardingTimeOut == 0) {
            return session.setPortForwardingL(0, dbHostName, dbPort);
        }
        return session.setPortForwardingL(null,0, dbHostName, dbPort,null, this.portForwardingTimeOut);
    }

    /**
     * Disconnects the current session and builds a new one from the same jsch, so keys written to
     * its host key repository carry over. The proxy and any stored config are reapplied, but the
     * caller must connect the returned session.
     */
    public Session closeSessionAndOpenNew() throws JSchException{
        if(session!=null && session.isConnected()) {
            session.disconnect();
        }

        if(sshAuthType == 2) {
            jsch.addIdentity(privateKeyLoc, passPhrase);
            session = jsch.getSession(sshUserName, sshHostName, sshPort);
        } else {
            session = jsch.getSession(sshUserName, sshHostName, sshPort);
            session.setPassword(sshPassword);
        }

        setProxy();

        if(config != null){
            session.setConfig(config);
        }

        return session;
    }

    /**
     * Any failure, including an unallocated port, is logged and replaced by
     * INTERNAL_SSH_TUNNEL_FAIL, so callers see only that error and the original exception appears
     * only in the log.
     */
    public int tunnelL() throws Exception {
        try {
            createSession();
            setProxy();
            int boundPort = connect();
            if (boundPort == PORT_NOT_ALLOCATED) {
                throw new TapException(TapError.INTERNAL_SSH_TUNNEL_FAIL);
            } else{
                // The local variable shadows the field; storing the port in the field lets
                // stopLocalServer remove this forward later.
                this.boundPort = boundPort;
            }
            return boundPort;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
            throw new TapException(TapError.INTERNAL_SSH_TUNNEL_FAIL);
        }
    }

    /**
     * Does nothing when there is no session or the session is not connected.
     */
    public void disconnect() {
        if(session != null && session.isConnected()) {
            session.disconnect();
        }
    }

    /**
     * Makes up to fingerPrintChangedRetries + 1 attempts to add the key and reconnect, and throws
     * SSH_ACCEPTED_KEY_CHANGED if the fingerprint never matches. A JSchException from a reconnect
     * ends the loop at once.
     */
    private void addKeyAndTry(HostKeyRepository repo, HostKey hk) throws JSchException, TapException {
        boolean matchFound = false;
        for(int i = 0;i <= fingerPrintChangedRetries;i++) {
            matchFound = retry(repo, hk, false);
            if (matchFound == true) {
                break;
            }
        }
        if (matchFound == false) {
            Object[] valsToReplace = new Object[2];
            valsToReplace[0] = hk.getHost();
            valsToReplace[1] = acceptedFingerprint;
            throw new TapException(TapError.SSH_ACCEPTED_KEY_CHANGED);
        }
    }

    /**
     * Follows the same loop as addKeyAndTry, but each matching attempt first removes any stored
     * key with the same host and type before adding.
     */
    private void replaceKeyAndTry(HostKeyRepository repo, HostKey hk) throws JSchException, TapException {
        boolean matchFound = false;
        for(int i = 0;i <= fingerPrintChangedRetries;i++) {
            matchFound = retry(repo, hk, true);
            if (matchFound == true) {
                break;
            }
        }
        if (matchFound == false) {
            Object[] valsToReplace = new Object[2];
            valsToReplace[0] = hk.getHost();
            valsToReplace[1] = acceptedFingerprint;
            throw new TapException(TapError.SSH_ACCEPTED_KEY_CHANGED);
        }
    }

    /**
     * Returns false with no side effects when the fingerprint differs. On a match it updates the
     * repository, replaces the session with a new one and connects it, and that connect may throw.
     */
    private boolean retry(HostKeyRepository repo, HostKey hk, boolean replace) throws JSchException {
        boolean fingerPrintMatched = false;

        if (acceptedFingerprint ==  null || hk.getFingerPrint(jsch).equals(acceptedFingerprint)){
            fingerPrintMatched = true;
            if(replace == false) {
                repo.add(hk, session.getUserInfo());
            } else {
                repo.remove(hk.getHost(), hk.getType());
                repo.add(hk, session.getUserInfo());
            }
            session = closeSessionAndOpenNew();
            session.connect();
        }
        return fingerPrintMatched;
    }

    /**
     * The proxy is set per session, so this must run after each session is created; it does
     * nothing unless proxy use is enabled.
     */
    private void setProxy(){
        if(isSetProxy()) {
            ProxyHTTP proxyHTTP = new ProxyHTTP(getProxyHostName(), getProxyport());
            proxyHTTP.setUserPasswd(getProxyUserName(), getProxyPassword());
            session.setProxy(proxyHTTP);
        }
    }

    protected void setAcceptedFingerprint(String acceptedFingerprint) {
        this.acceptedFingerprint = acceptedFingerprint;
    }

    /**
     * The session and jsch must already exist, because the no-argument overload writes to both.
     */
    public void setHostKeyCheck(int hostKeyCheck) {
        this.hostKeyCheck = hostKeyCheck;
        setHostKeyCheck();
    }

    private boolean checkToAdd(){
        return (addSSHKey != null && addSSHKey.equals("ADD"));
    }

    private boolean checkToReplace() {
        return (addSSHKey != null && addSSHKey.equals("REPLACE"));
    }

    /**
     * NO also drops jsch's host key repository. ASK takes the default branch, which likewise turns
     * strict checking off but keeps the repository.
     */
    public void setHostKeyCheck() {
        switch (this.hostKeyCheck) {
            case KNOWNHOSTCHECK_NO:
                jsch.setHostKeyRepository(null);
                session.setConfig("StrictHostKeyChecking", "no");
                break;
            case KNOWNHOSTCHECK_YES:
                session.setConfig("StrictHostKeyChecking", "yes");
                break;
            default :
                session.setConfig("StrictHostKeyChecking", "no");
        }
    }

    /**
     * Host, username, auth type and, for PASSWORD, the password are required, and getString throws
     * JSONException when any is missing. A missing port becomes 0. Any auth type other than the
     * exact text PASSWORD selects key file authentication.
     */
    public static SSHTunneling getLocalSSHTunnel(String dbHost, int dbPort, JSONObject config) throws JSONException {

        String tunnelHost = config.getString("zs.ssh.host"); //no i18n
        int tunnelPort = config.optInt("zs.ssh.port", 0); //no i18n
        String tunnelUser = config.getString("zs.ssh.username"); //no i18n
        String tunnelAuthType = config.getString("zs.ssh.authentication.type"); //no i18n
        int sshTunnelAuthType = tunnelAuthType.equals("PASSWORD") ? 1 : 2; //no i18n
        SSHTunneling sshTunneling;
        if (sshTunnelAuthType  == 1) {
            String tunnelPassword = config.getString("zs.ssh.password"); //no i18n
            sshTunneling = new SSHTunneling(dbHost, dbPort, tunnelHost, tunnelPort, tunnelUser, tunnelPassword);
        } else {
            String privateKeyLoc = getPrivateKeyLoc(config);
            String passPhrase = config.optString("zs.ssh.passphrase", null); //no i18n
            sshTunneling = new SSHTunneling(dbHost, dbPort, tunnelHost, tunnelPort, tunnelUser, privateKeyLoc, passPhrase);
        }

        // The timeout defaults to 0, which makes connect use the forward without a timeout.
        sshTunneling.setPortForwardingTimeOut(config.optInt("zs.ssh.portforward.timeout", 0)); //no i18n

        // Proxy settings are read only when the flag is true; the proxy username, hostname and
        // port are then required, while the password may be absent.
        if (config.optBoolean("zs.sas.proxy.enable")) { //no i18n
            sshTunneling.setProxy(true);
            sshTunneling.setProxyUserName(config.getString("proxy_username")); //no i18n
            sshTunneling.setProxyHostName(config.getString("proxy_hostname")); //no i18n
            sshTunneling.setProxyPassword(config.optString("proxy_password", null)); //no i18n
            sshTunneling.setProxyport(config.getInt("proxy_port")); //no i18n
        }

        return sshTunneling;
    }

    public boolean isSetProxy() {
        return setProxy;
    }

    public void setProxy(boolean setProxy) {
        this.setProxy = setProxy;
    }

    public String getProxyHostName() {
        return proxyHostName;
    }

    public void setProxyHostName(String proxyHostName) {
        this.proxyHostName = proxyHostName;
    }

    public int getProxyport() {
        return proxyport;
    }

    public void setProxyport(int proxyport) {
        this.proxyport = proxyport;
    }

    public String getProxyUserName() {
        return proxyUserName;
    }

    public void setProxyUserName(String proxyUserName) {
        this.proxyUserName = proxyUserName;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public void setPortForwardingTimeOut(int portForwardingTimeOut) {
        this.portForwardingTimeOut = portForwardingTimeOut;
    }

    /**
     * Uses ssh.privateKey.location when present, otherwise a fixed default path.
     */
    private static String getPrivateKeyLoc(JSONObject config) {
        String privateKeyLoc = config.optString("ssh.privateKey.location",  null); //no i18n
        if(privateKeyLoc == null) {
            privateKeyLoc = "/home/sas/.sshproxy/sshproxy"; // NO I18n
        }
        return privateKeyLoc;

    }
    /**
     * The forward is removed only if tunnelL recorded a port; a failure there is logged, and the
     * session is disconnected either way.
     */
    public void stopLocalServer() {
        if(boundPort != PORT_NOT_ALLOCATED) {
            try {
                session.delPortForwardingL(boundPort);
            } catch (JSchException e) {
                LOGGER.log(Level.SEVERE, "Error while deleting port forwarding : ", e);
            }
        }
        disconnect();
    }
}

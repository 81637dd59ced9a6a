/*
 * Builds the OAuth authorization and token URLs for browser sign-in and runs a device sign-in
 * exchange against the accounts server. The exchange starts with init(), which returns the first
 * entry of the server's init array. pollInit(deviceCode) then posts that code and acts on the
 * reply. A body status_code of 500 moves the agent to another data center through
 * handleDCSwitchForNewSignin, and a poll object is unwrapped and stored by setAuthCerdentials. All
 * state lives in the zoho.iam.ticket.url system property and the shared DesktopMain.agentProps and
 * dbProps, which are pushed to ServerAgentConstants after each change. Every URL builder reads
 * that system property at call time, so a data center switch must happen before URLs for the new
 * data center are built.
 */
package com.zoho.databridge.desktop.ui;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.zoho.agent.CommunicationUtil.ZRAgentCommunicationUtil;
import com.zoho.agent.exception.ZDAgentError;
import com.zoho.agent.exception.ZDAgentException;
import com.zoho.agent.intrface.AgentDSInterface;
import com.zoho.agent.intrface.AgentDSInterfaceUtil;
import com.zoho.agent.logger.ZDBLoggerUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helper with no instance state; every method reads or writes the shared DesktopMain
 * property sets.
 */
public class LoginUtil {

    /**
     * Public keys reused both as OAuth query parameter names and as JSON field names in credential
     * replies, such as client_id, client_secret and refresh_token in setAuthCerdentials.
     */
    public static final String RESPONSE_TYPE = "response_type";
    public static final String AUTH_URL = "oauth/v2/auth";
    public static final String TOKEN_URL = "oauth/v2/token";
    public static final String GRANT_TYPE = "grant_type";
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String REDIRECT_URI = "redirect_uri";
    public static final String SCOPE = "scope";
    public static final String ACCESS_TYPE = "access_type";
    public static final String OFFLINE = "offline";
    public static final String PROMPT = "prompt";
    public static final String CONSENT = "consent";
    public static final String AUTHORIZATION_CODE = "authorization_code";
    public static final String CREATE = "CREATE";
    public static final String UPDATE = "UPDATE";
    public static final String READ = "READ";
    public static final String DELETE = "DELETE";
    public static final String UPLOAD_PATH = "upload_path";
    public static final String HOST = "HOST";
    public static final String UPLOAD_SERVICE_NAME = "upload_service_name";
    public static final String CLUSTER_ID = "CLUSTER_ID";
    /**
     * Path segment shared by the init and poll endpoints; the two differ only in the last segment,
     * INIT or POLL.
     */
    private static final String AUTH_APP_VERIFY_URL = "oauthapp/v1/verify";
    private static final String MODULE = "AGENT";
    /**
     * Field in the poll reply body that pollInit checks for 500 to trigger a data center switch,
     * apart from the HTTP status.
     */
    private static final String STATUS_CODE = "status_code";
    /**
     * Key read both from the poll reply and from ServerAgentConstants.getDcProps() to pick the
     * target data center.
     */
    private static final String USER_LOCATION = "user_location";
    private static final String POLL = "poll";
    private static final String INIT = "init";

    /**
     * Pairs each accounts host with the short data center code used as a prefix for keys in
     * ServerAgentConstants.getDcUrls(). The switch methods treat CSEZ_SETUP and LOCAL_ZOHO codes
     * specially and load their settings from dbProps instead.
     */
    enum Dcurls {
        LOCAL_ZOHO("accounts.local.example", "localzoho.com"),
        CSEZ_SETUP("accounts.csez.example", "csez"),
        AU_DC("accounts.zoho.com.au", "au"),
        EU_DC("accounts.zoho.eu", "eu"),
        CN_DC("accounts.zoho.com.cn", "cn"),
        JP_DC("accounts.zoho.jp", "jp"),
        IN_DC("accounts.zoho.in", "in"),
        US_DC("accounts.zoho.com", "us"),
        CA_DC("accounts.zohocloud.ca", "ca"),
        SA_DC("accounts.zoho.sa", "sa"),
        SG_DC("accounts.zoho.sg", "sg"),
        UAE_DC("accounts.zoho.ae", "ae"),
        UK_DC("accounts.zoho.uk", "uk"),
        INEC_DC("accounts.zohohq.in", "inec");

        private String url;
        private String dc;

        Dcurls(String url, String dc) {
            this.url = url;
            this.dc = dc;
        }

        public String getDc() {
            return this.dc;
        }

        public String getUrl() {
            return this.url;
        }
    }


    /**
     * Method to get the OAuth authorization url
     * @return authorization url built on the accounts url
     */

    public static String getAuthUrl() throws Exception {
        // Client id comes from the agent communication utility, not from agentProps directly.
        AgentDSInterface agentIntrf = AgentDSInterfaceUtil.getAgentDSInterface();
        ZRAgentCommunicationUtil zrCommunicationUtil = agentIntrf.getAgentCommunicationUtil(); //No I18N

        StringBuilder sb = new StringBuilder();

        // Base is whatever accounts URL the last data center switch placed in the system property,
        // so this must run after any switch.
        sb.append(System.getProperty("zoho.iam.ticket.url")).append("/").append(AUTH_URL); //No i18N
        sb.append("?").append(RESPONSE_TYPE).append("=").append("code"); //No i18N
        sb.append("&").append(CLIENT_ID).append("=").append(zrCommunicationUtil.getClientID());
        // Scope list is built from dbProps service_name and scope_name; each value here is
        // appended verbatim with no URL encoding.
        sb.append("&").append(SCOPE).append("=").append(getScopeString()); //No i18N
        sb.append("&").append(ACCESS_TYPE).append("=").append(OFFLINE); //No i18N
        sb.append("&").append(PROMPT).append("=").append(CONSENT); //No i18N
        // Redirect target is host.url from agentProps plus /redirect_uri and must match the one
        // sent in getTokenUrl.
        sb.append("&").append(REDIRECT_URI).append("=").append(DesktopMain.agentProps.getProperty("host.url") + "/redirect_uri"); //No i18N
        return sb.toString();
    }

    /**
     * Method to get Accounts init url for device sign-in
     * @return init url built on the accounts url
     */
    public static String getAuthAppVerifyUrl() {
        // Reads the system property at call time, so the init endpoint follows the current data
        // center.
        return System.getProperty("zoho.iam.ticket.url") + "/" + AUTH_APP_VERIFY_URL + "/" + "system.zohodataprep" + "/" + INIT;
    }

    /**
     * Method to init
     * @return device code and user code
     */
    public static JSONObject init() throws ZDAgentException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(getAuthAppVerifyUrl());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST"); // No I18N
            // POST with no request body; the endpoint needs only the URL.
            connection.setDoOutput(false);
            // getResponseCode sends the request; reading the input stream afterwards yields the
            // reply body.
            int status = connection.getResponseCode();
            String respString;
            try (InputStream initIpStream = connection.getInputStream()) {
                respString = IOUtils.toString(initIpStream); // No I18N
            }
            // Accepts 200, 201 and 202 as success; the body is logged before throwing so the
            // server's reason is kept.
            if (status < 200 || status > 202) {
                String errMsg = "Init request is failed with error code :: " + status;
                ZDBLoggerUtil.logErrorMessage(MODULE, errMsg);
                ZDBLoggerUtil.logErrorMessage(MODULE, respString);
                throw new ZDAgentException(ZDAgentError.ERROR_ON_INITIALIZE_SIGININ, errMsg);
            }
            // The reply is expected as an object whose init array holds at least one entry; only
            // element 0 is returned. A missing key or empty array raises JSONException, handled
            // below.
            return new JSONObject(respString.toString())
                .getJSONArray(INIT)
                .getJSONObject(0);
        } catch (JSONException | IOException e) {
            String errMsg = "Error while fetching data from init request :: " + e.getMessage();
            ZDBLoggerUtil.logErrorMessage(MODULE, errMsg, e);
            throw new ZDAgentException(ZDAgentError.ERROR_ON_INITIALIZE_SIGININ, errMsg);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Method to get Accounts polling url
     * @return poll url built on the accounts url
     */
    public static String getAuthPollUrl() {
        return System.getProperty("zoho.iam.ticket.url") + "/" + AUTH_APP_VERIFY_URL + "/" + "system.zohodataprep" + "/" + POLL;
    }

    /**
     * Method to poll device code
     * @return Refresh token, device code and user code
     */
    public static JSONObject pollInit(String deviceCode) throws ZDAgentException {
        HttpURLConnection connection = null;
        try {
            // The helper has already written the request body; the request is sent when the status
            // is read next.
            connection = getHttpURLConnection(deviceCode);
            int status = connection.getResponseCode();
            String respString;
            try (InputStream initIpStream = connection.getInputStream()) {
                respString = IOUtils.toString(initIpStream); // No I18N
            }
            // Same 200 to 202 success range as init().
            if (status < 200 || status > 202) {
                String errMsg = "Poll request is failed with error code :: " + status;
                ZDBLoggerUtil.logErrorMessage(MODULE, errMsg);
                ZDBLoggerUtil.logErrorMessage(MODULE, respString);
                throw new ZDAgentException(ZDAgentError.ERROR_ON_INITIALIZE_SIGININ, errMsg);
            }
            JSONObject respObj = new JSONObject(respString);
            // The body status_code may arrive as a number or a string; toString then
            // Integer.valueOf handles both, so 500 and "500" both match.
            if (respObj.has(STATUS_CODE) && Integer.valueOf(respObj.get(STATUS_CODE).toString()).equals(500)) {
                // Data center choice order: user_location from the reply, then the configured DC
                // properties, then the LOCAL_ZOHO code. The LOCAL_ZOHO code sends
                // handleDCSwitchForNewSignin into its dbProps branch.
                if (respObj.has(USER_LOCATION)) {
                    handleDCSwitchForNewSignin(respObj.getString(USER_LOCATION));
                } else if (ServerAgentConstants.getDcProps().getProperty(USER_LOCATION) != null) { //Get DC from the configured DC properties
                    handleDCSwitchForNewSignin(ServerAgentConstants.getDcProps().getProperty(USER_LOCATION));
                } else { //Default will be localzoho.com
                    handleDCSwitchForNewSignin(LoginUtil.Dcurls.LOCAL_ZOHO.getDc());
                }
            } else if (respObj.has(POLL)) {
                // The inner poll object replaces the outer reply, so callers receive the
                // credential fields directly.
                respObj = respObj.getJSONObject(POLL);
                setAuthCerdentials(respObj);
            }
            // After a data center switch this is still the raw outer reply, so callers can see
            // status_code and decide whether to restart sign-in.
            return respObj;
        } catch (JSONException | IOException e) {
            String errMsg = "Error while polling :: " + e.getMessage();
            ZDBLoggerUtil.logErrorMessage(MODULE, errMsg, e);
            throw new ZDAgentException(ZDAgentError.ERROR_ON_INITIALIZE_SIGININ, errMsg);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Opens a POST to the current poll endpoint and writes the JSON body. The caller owns the
     * returned connection and must disconnect it.
     */
    private static HttpURLConnection getHttpURLConnection(String deviceCode) throws IOException {
        URL url = new URL(getAuthPollUrl());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST"); // No I18N
        // Declares a JSON body; the server's reply is requested as JSON too.
        connection.setRequestProperty("Content-Type", "application/json; utf-8"); // No I18N
        connection.setRequestProperty("Accept", "application/json"); // No I18N
        connection.setDoOutput(true);
        // The device code is placed verbatim between quotes, so it is expected to contain no
        // characters that need JSON escaping.
        String jsonData = "{\"poll\":{" +
            "\"code\":\"" + deviceCode +
            "\",\"description\": \"Zoho Dataprep - Databridge" +
            "\"}}";
        // writeBytes keeps only the low byte of each char, which matches UTF-8 for ASCII content.
        // Closing the stream ends the body but leaves the connection open for reading the reply.
        try (DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream())) {
            dataOutputStream.writeBytes(jsonData);
            dataOutputStream.flush();
        }
        return connection;
    }

    /**
     * @param code Authorization Code acquired from Authorization Url
     * @return Token Url
     */
    public static String getTokenUrl(String code) throws Exception {
        AgentDSInterface agentIntrf = AgentDSInterfaceUtil.getAgentDSInterface();
        ZRAgentCommunicationUtil zrCommunicationUtil = agentIntrf.getAgentCommunicationUtil(); //No I18N

        StringBuilder sb = new StringBuilder();

        // Uses the same accounts base as getAuthUrl; the two must run against the same data center
        // for the code to be accepted.
        sb.append(System.getProperty("zoho.iam.ticket.url")).append("/").append(TOKEN_URL); //No i18N
        sb.append("?").append("code").append("=").append(code); //No i18N
        sb.append("&").append(CLIENT_ID).append("=").append(zrCommunicationUtil.getClientID());
        sb.append("&").append(CLIENT_SECRET).append("=").append(zrCommunicationUtil.getClientSecret()); //No i18N
        // The authorization-code grant exchanges the one-time code, and with offline access the
        // reply can include a refresh token.
        sb.append("&").append(GRANT_TYPE).append("=").append(AUTHORIZATION_CODE);
        sb.append("&").append(SCOPE).append("=").append(getScopeString()); //No i18N
        sb.append("&").append(ACCESS_TYPE).append("=").append(OFFLINE);
        sb.append("&").append(REDIRECT_URI).append("=").append(DesktopMain.agentProps.getProperty("host.url") + "/redirect_uri"); //No i18N
        return sb.toString();
    }

    /**
     * Method to handle Data Center switch
     *
     * @param dc DC where user's data is saved in Zoho
     */
    public static void handleDCSwitch(String dc) {
        String host;
        // A null code or the CSEZ_SETUP or LOCAL_ZOHO code falls to the else branch, which reuses
        // the settings saved in dbProps. Any other code is looked up as "<dc>.<key>" in
        // getDcUrls(), for example "eu.host".
        if (dc != null && !Dcurls.CSEZ_SETUP.getDc().equals(dc) && !Dcurls.LOCAL_ZOHO.getDc().equals(dc)) {
            // A code with no entries yields null here, so callers pass codes present in the DC URL
            // properties.
            host = ServerAgentConstants.getDcUrls().getProperty(dc + ".host");
            String accountsUrl = ServerAgentConstants.getDcUrls().getProperty(dc + ".accounts");
            String uploadPath = ServerAgentConstants.getDcUrls().getProperty(dc + ".upload_path");
            // Updating this property redirects every URL builder in this class to the new accounts
            // server.
            System.setProperty("zoho.iam.ticket.url", accountsUrl);
            DesktopMain.agentProps.setProperty("accounts.url", accountsUrl);
            DesktopMain.dbProps.setProperty("accounts.url", accountsUrl);
            DesktopMain.agentProps.setProperty("host.url", host);
            DesktopMain.dbProps.setProperty("host.url", host);
            DesktopMain.agentProps.setProperty("CLIENTID", ServerAgentConstants.getDcUrls().getProperty(dc + ".client_id"));
            DesktopMain.agentProps.setProperty("CLIENTSECRETID", ServerAgentConstants.getDcUrls().getProperty(dc + ".client_secret"));
            DesktopMain.agentProps.setProperty("PRDID", ServerAgentConstants.getDcUrls().getProperty(dc + ".prdid"));
            DesktopMain.agentProps.setProperty("ROUTINGSERVER", ServerAgentConstants.getDcUrls().getProperty(dc + ".routingserver"));
            DesktopMain.agentProps.setProperty(UPLOAD_PATH, uploadPath);
            DesktopMain.dbProps.setProperty(UPLOAD_PATH, uploadPath);
            DesktopMain.agentProps.setProperty(HOST, host.split("//")[1].split(":")[0]); //No I18N
            DesktopMain.agentProps.setProperty("scope_name", DesktopMain.dbProps.getProperty("scope_name"));
            // Only this branch pushes dbProps, because only it changes dbProps.
            ServerAgentConstants.setDbProps(DesktopMain.dbProps);
        } else {
            // Restores agent settings from dbProps, which also holds client id, secret and prdid
            // under lower-case keys. ROUTINGSERVER is not set here.
            host = DesktopMain.dbProps.getProperty("host.url");
            String accountsUrl = DesktopMain.dbProps.getProperty("accounts.url");
            System.setProperty("zoho.iam.ticket.url", accountsUrl);
            DesktopMain.agentProps.setProperty("accounts.url", accountsUrl);
            DesktopMain.agentProps.setProperty("host.url", host);
            DesktopMain.agentProps.setProperty("CLIENTID", DesktopMain.dbProps.getProperty("client_id"));
            DesktopMain.agentProps.setProperty("CLIENTSECRETID", DesktopMain.dbProps.getProperty("client_secret"));
            DesktopMain.agentProps.setProperty("PRDID", DesktopMain.dbProps.getProperty("prdid"));
            DesktopMain.agentProps.setProperty(UPLOAD_PATH, DesktopMain.dbProps.getProperty(UPLOAD_PATH));
            DesktopMain.agentProps.setProperty(HOST, host.split("//")[1].split(":")[0]); //No I18N
            DesktopMain.agentProps.setProperty("scope_name", DesktopMain.dbProps.getProperty("scope_name"));
        }
        // A cluster id is copied only when dbProps has one, so a previous value in agentProps
        // stays otherwise.
        if (DesktopMain.dbProps.getProperty(CLUSTER_ID) != null) {
            DesktopMain.agentProps.setProperty(CLUSTER_ID, DesktopMain.dbProps.getProperty(CLUSTER_ID));
        }
        DesktopMain.agentProps.setProperty(UPLOAD_SERVICE_NAME, DesktopMain.dbProps.getProperty(UPLOAD_SERVICE_NAME));

        // Publishes the updated agentProps; must come last so readers see the whole switch at
        // once.
        ServerAgentConstants.setAgentConfig(DesktopMain.agentProps);
    }

    /**
     * Method to handle Data Center switch
     *
     * @param dc DC where user's data is saved in Zoho
     */
    public static void handleDCSwitchForNewSignin(final String dc) {
        String host;
        if (dc != null && !Dcurls.CSEZ_SETUP.getDc().equals(dc) && !Dcurls.LOCAL_ZOHO.getDc().equals(dc)) {
            host = ServerAgentConstants.getDcUrls().getProperty(dc + ".host");
            String accountsUrl = ServerAgentConstants.getDcUrls().getProperty(dc + ".accounts");
            String uploadPath = ServerAgentConstants.getDcUrls().getProperty(dc + ".upload_path");
            System.setProperty("zoho.iam.ticket.url", accountsUrl);
            DesktopMain.agentProps.setProperty("accounts.url", accountsUrl);
            DesktopMain.dbProps.setProperty("accounts.url", accountsUrl);
            DesktopMain.agentProps.setProperty("host.url", host);
            DesktopMain.dbProps.setProperty("host.url", host);
            // Client id and secret are not taken from the DC URL properties here, unlike
            // handleDCSwitch.
            DesktopMain.agentProps.setProperty("PRDID", ServerAgentConstants.getDcUrls().getProperty(dc + ".prdid"));
            DesktopMain.agentProps.setProperty("ROUTINGSERVER", ServerAgentConstants.getDcUrls().getProperty(dc + ".routingserver"));
            DesktopMain.agentProps.setProperty(UPLOAD_PATH, uploadPath);
            DesktopMain.dbProps.setProperty(UPLOAD_PATH, uploadPath);
            // dbProps is pushed only in this branch, the only one that changes it.
            ServerAgentConstants.setDbProps(DesktopMain.dbProps);
        } else {
            host = DesktopMain.dbProps.getProperty("host.url");
            String accountsUrl = DesktopMain.dbProps.getProperty("accounts.url");
            System.setProperty("zoho.iam.ticket.url", accountsUrl);
            DesktopMain.agentProps.setProperty("accounts.url", accountsUrl);
            DesktopMain.agentProps.setProperty("host.url", host);
            DesktopMain.agentProps.setProperty("CLIENTID", DesktopMain.dbProps.getProperty("client_id"));
            DesktopMain.agentProps.setProperty("CLIENTSECRETID", DesktopMain.dbProps.getProperty("client_secret"));
            DesktopMain.agentProps.setProperty("PRDID", DesktopMain.dbProps.getProperty("prdid"));
            DesktopMain.agentProps.setProperty(UPLOAD_PATH, DesktopMain.dbProps.getProperty(UPLOAD_PATH));
        }
        if (DesktopMain.dbProps.getProperty(CLUSTER_ID) != null) {
            DesktopMain.agentProps.setProperty(CLUSTER_ID, DesktopMain.dbProps.getProperty(CLUSTER_ID));
        }
        // Runs for both branches, so host.url from either source must contain "//" with a host
        // after it.
        DesktopMain.agentProps.setProperty(HOST, host.split("//")[1].split(":")[0]); //No I18N
        DesktopMain.agentProps.setProperty("scope_name", DesktopMain.dbProps.getProperty("scope_name"));
        DesktopMain.agentProps.setProperty(UPLOAD_SERVICE_NAME, DesktopMain.dbProps.getProperty(UPLOAD_SERVICE_NAME));
        // Makes the new endpoints visible to the rest of the agent before polling resumes.
        ServerAgentConstants.setAgentConfig(DesktopMain.agentProps);
    }

    /**
     * Method to set refresh token, client id and client secret in the agent properties
     *
     * @param creds json object with zoho credentials
     */
    public static void setAuthCerdentials(JSONObject creds) throws JSONException {
        // Each getString throws JSONException if its field is missing. A throw leaves earlier
        // fields already set and skips the publish below.
        DesktopMain.agentProps.setProperty("CLIENTID", creds.getString(CLIENT_ID));
        DesktopMain.agentProps.setProperty("CLIENTSECRETID", creds.getString(CLIENT_SECRET));
        // The refresh token is kept under the CUSTOMERID key.
        DesktopMain.agentProps.setProperty("CUSTOMERID", creds.getString(REFRESH_TOKEN));
        // Publishes the new credentials to the shared agent configuration.
        ServerAgentConstants.setAgentConfig(DesktopMain.agentProps);
    }

    /**
     * @return scope for oauth2 login
     */
    public static String getScopeString() {
        // Missing service_name or scope_name values appear as the text "null" in every scope,
        // since StringBuilder appends null that way.
        String serviceName = DesktopMain.dbProps.getProperty("service_name");
        String scopeName = DesktopMain.dbProps.getProperty("scope_name");
        StringBuilder scopeString = new StringBuilder();
        // Produces four comma-separated scopes of the form service.scope.OPERATION for CREATE,
        // READ, UPDATE and DELETE. With service "S" and scope "x", the first is "S.x.CREATE".
        scopeString.append(serviceName).append(".").append(scopeName).append(".").append(CREATE).append(",");
        scopeString.append(serviceName).append(".").append(scopeName).append(".").append(READ).append(",");
        scopeString.append(serviceName).append(".").append(scopeName).append(".").append(UPDATE).append(",");
        scopeString.append(serviceName).append(".").append(scopeName).append(".").append(DELETE).append(",");

        // Four fixed file scopes follow the same pattern; the last has no trailing comma, so the
        // list ends cleanly.
        scopeString.append("ZohoFiles").append(".").append("files").append(".").append(CREATE).append(",");
        scopeString.append("ZohoFiles").append(".").append("files").append(".").append(READ).append(",");
        scopeString.append("ZohoFiles").append(".").append("files").append(".").append(UPDATE).append(",");
        scopeString.append("ZohoFiles").append(".").append("files").append(".").append(DELETE);
        return scopeString.toString();
    }

}

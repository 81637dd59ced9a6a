/*
 * Requests an OAuth token from a Snowflake token endpoint over Apache HttpClient, optionally
 * through an HTTP proxy. getOAuthTokenResponse builds a client with fixed timeouts and passes its
 * builder through setProxyForConnection. It then posts a form-encoded body with HTTP Basic client
 * credentials and returns the parsed JSON reply. Any failure reaches the caller as a TapException
 * with SF_TOKEN_ERROR.
 */
package com.zoho.tap.database;

import com.zoho.config.DPIOUtil;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SnowflakeAuthUtil {

    private static final Logger LOGGER = Logger.getLogger(SnowflakeAuthUtil.class.getName());

    /**
     * Sends a request to Snowflake to get an access token.
     *
     * @param clientId Client id of the OAuth app
     * @param clientSecret Client secret of the OAuth app
     * @param tokenURL Url of the token endpoint
     * @param grantType Grant type used to get the tokens
     * @param codeOrRefreshToken Authorization code or refresh token, depending on the grant type
     * @param redirectUri Redirect uri sent with the token request
     * @param proxyConfig Config used to set-up proxy for the connection
     * @return Object that contains response from the Snowflake request
     */
    public static JSONObject getOAuthTokenResponse(String clientId, String clientSecret, String tokenURL, String grantType, String codeOrRefreshToken, String redirectUri, JSONObject proxyConfig) throws Exception {
        HttpPost httpPost = null;
        CloseableHttpClient client = null;
        CloseableHttpResponse response = null;
        String responseString = null;
        try {
            String contentType = "application/x-www-form-urlencoded";
            String charset = "UTF-8";

            // Connect and socket timeouts are both 30 seconds (30 * 1000 ms).
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(30 * 1000).setSocketTimeout(30 * 1000).build();
            HttpClientBuilder clientBuilder = HttpClients.custom().setDefaultRequestConfig(requestConfig);
            // The proxy has to be set on the builder before build(), so the builder goes through
            // setProxyForConnection first.
            client = setProxyForConnection(clientBuilder, proxyConfig).build();
            httpPost =  new HttpPost(tokenURL);
            httpPost.setHeader("Content-Type", contentType + ";charset=" + charset);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("User-Agent", "Zoho DataPrep App");
            // Client id and secret are joined as "id:secret", then UTF-8 and Base64 encoded for
            // the Basic Authorization header.
            String basicAuth = Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
            httpPost.setHeader("Authorization", "Basic " + basicAuth);

            // grant_type is sent unencoded. For authorization_code the credential goes in a code
            // field, otherwise in refresh_token, e.g.
            // grant_type=refresh_token&refresh_token=<encoded>&redirect_uri=<encoded>.
            // redirect_uri is always sent, and a null redirectUri or codeOrRefreshToken makes
            // URLEncoder throw.
            String requestBody = "grant_type=" +grantType;
            String TokenOrCodeKey = grantType.equals("authorization_code") ? "code" : "refresh_token";
            requestBody += "&" + TokenOrCodeKey + "=" +URLEncoder.encode(codeOrRefreshToken, StandardCharsets.UTF_8);
            requestBody += "&redirect_uri=" +URLEncoder.encode(redirectUri, StandardCharsets.UTF_8);
            httpPost.setEntity(new StringEntity(requestBody, StandardCharsets.UTF_8));

            response = client.execute(httpPost);
            int status = response.getStatusLine().getStatusCode();

            // The body is parsed before the status is checked, so a non-JSON error body fails as a
            // JSON error and not with the status code; the catch below wraps both.
            responseString = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            JSONObject tokenResponse = new JSONObject(responseString);
            if (status != HttpStatus.SC_OK) {
                throw new IOException("Error in executing Post Method, Status Code: " + status);
            }
            // An error field in a 200 reply is only logged; the object is still returned, so
            // callers must check for it themselves.
            if(tokenResponse.has("error")) {
                LOGGER.log(Level.SEVERE, "OAuth Error :: {0}",  tokenResponse.toString());
                DPIOUtil.logError("OAuth Error :: " + tokenResponse);
            }
            return tokenResponse;
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting OAuth token response. Error :: " + e.getMessage(), e);
            DPIOUtil.logError("OAuth Request Failed. \nResponse :: " + responseString, e);
            throw new TapException(TapError.SF_TOKEN_ERROR, e);
        }
        finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Error closing response", e);
                }
            }
            if (client != null) {
                try {
                    client.close();
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Error closing client", e);
                }
            }
        }
    }

    /**
     * Returns the builder unchanged when proxyConfig is null or useProxy is absent or false.
     * proxy_hostname and proxy_port are required. If either is missing, the exception is logged
     * and the builder comes back without a proxy, so the request goes direct.
     */
    private static HttpClientBuilder setProxyForConnection(HttpClientBuilder clientBuilder, JSONObject proxyConfig) {
        try {
            if (proxyConfig == null || !proxyConfig.optBoolean("useProxy", false)) {
                return clientBuilder;
            }
            String hostname = proxyConfig.getString("proxy_hostname");
            int port = proxyConfig.getInt("proxy_port");
            String username = proxyConfig.optString("proxy_username");
            String password = proxyConfig.optString("proxy_password");
            HttpHost proxy = new HttpHost(hostname, port);
            clientBuilder.setProxy(proxy);
            // optString gives an empty string for an absent key. Credentials are therefore set
            // only for a non-empty proxy_username, scoped to the proxy host and port, and a
            // missing password is sent as empty.
            if (username != null && !username.isEmpty()) {
                CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(new AuthScope(hostname, port), new UsernamePasswordCredentials(username, password));
                clientBuilder.setDefaultCredentialsProvider(credentialsProvider);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to set proxy :: " + e.getMessage(), e);
            DPIOUtil.logError("Unable to set proxy. \nError :: " + e.getMessage(), e);
        }
        return clientBuilder;
    }
}

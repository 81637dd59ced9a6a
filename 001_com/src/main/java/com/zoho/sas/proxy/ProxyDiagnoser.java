/*
 * Checks in stages that a legacy authenticated proxy can reach an external HTTPS site, throwing an
 * Exception at the first failing stage with a message that recites the stages already passed. The
 * constructor picks the target URL. checkLegacyPath then checks the configuration, fetches the URL
 * with wget through the proxy, checks two JDK system properties, and fetches it with
 * HttpsURLConnection. The order matters because the wget step uses the user and decrypted password
 * that the configuration step stores in fields.
 */
package com.zoho.sas.proxy;

import com.zoho.conf.Configuration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class ProxyDiagnoser {

    private static final String DEFAULT_TEST_DOMAIN = "zoho" + ".com";
    private static final String FALLBACK_TEST_DOMAIN = "zoho" + ".in";
    private static final String HTTPS_PREFIX = "https://";

    private int timeoutMs;
    private String testUrl;
    /**
     * Set by verifyConfiguration and read by checkThroughCommandLine, so they stay null until
     * checkLegacyPath has passed its first stage.
     */
    private String proxyUser;
    private String proxyPassword;

    public ProxyDiagnoser(int timeoutMs) throws Exception {
        this.timeoutMs = timeoutMs;
        testUrl = decideTestUrl();
    }

    public String getTestUrl() {
        return testUrl;
    }

    public void checkLegacyPath() throws Exception {
        verifyConfiguration();
        checkThroughCommandLine();
        verifyTunnelingConfiguration();
        checkThroughJava();
    }

    private String decideTestUrl() throws Exception {
        // isPrivateIP resolves each name and counts private, link-local and loopback addresses as
        // internal; a name that fails to resolve counts as external. The default domain is used
        // unless it resolves internally, in which case the fallback is used.
        boolean isDefaultInternal = SASProxySelector.isPrivateIP(DEFAULT_TEST_DOMAIN);
        boolean isInInternal = SASProxySelector.isPrivateIP(FALLBACK_TEST_DOMAIN);
        if (isDefaultInternal && isInInternal) {
            throw new Exception(String.format("Both URLs resolve to internal IPs. Domains: %s, %s. Cannot proceed to make outgoing calls.", DEFAULT_TEST_DOMAIN, FALLBACK_TEST_DOMAIN));
        }
        return HTTPS_PREFIX + (isDefaultInternal ? FALLBACK_TEST_DOMAIN : DEFAULT_TEST_DOMAIN);
    }

    private void verifyConfiguration() throws Exception {
        boolean isSasProxyEnabled = Configuration.getBoolean(SASProxySelector.ENABLE_PROXY);
        if (!isSasProxyEnabled) {
            throw new Exception("Legacy proxy is disabled");
        }
        proxyUser = SASProxySelector.getUser();
        if (proxyUser == null || proxyUser.isEmpty()) {
            throw new Exception("Legacy proxy is enabled but proxy user name is not configured");
        }
        String password = SASProxySelector.getPassword();
        proxyPassword = password != null ? com.adventnet.sas.provisioning.Configuration.checkAndDecrypt(password) : null;
        if (proxyPassword == null || proxyPassword.isEmpty()) {
            throw new Exception("Legacy proxy is enabled but proxy password is not configured");
        }
    }

    private void checkThroughCommandLine() throws Exception {
    	// -T takes whole seconds, so the millisecond timeout is rounded up: 1500 gives 2, 1000
    	// gives 1. -t 1 allows a single attempt and -O /dev/null discards the body, so only the
    	// exit code and the printed output matter.
    	ProcessBuilder processBuilder = new ProcessBuilder("wget", "--server-response", "-T", String.valueOf((timeoutMs + 999) / 1000), "-t", "1", testUrl, "-O", "/dev/null");
        Map<String, String> env = processBuilder.environment();
        // The credentials ride in the proxy URL of the child's environment; both variables name
        // host proxy on port 3128 as an HTTP proxy, even for the HTTPS target.
        env.put("http_proxy", String.format("http://%s:%s@proxy:3128/", proxyUser, proxyPassword));
        env.put("https_proxy", String.format("http://%s:%s@proxy:3128/", proxyUser, proxyPassword));
        StringBuilder output = new StringBuilder();
        // wget prints the server response headers on stderr, so merging the streams puts them in
        // the output quoted in the error.
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        	String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
        }
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new Exception(String.format("Legacy proxy is enabled, user and password are configured, but unable to connect from command-line through legacy proxy to %s; exit code: %d; output: '%s'", testUrl, exitCode, output.toString()));
        }
    }

    private void verifyTunnelingConfiguration() throws Exception {
        // Only presence is checked; any value, including an empty string, passes.
        String tunnelingProp = System.getProperty("jdk.http.auth.tunneling.disabledSchemes");
        String proxyingProp = System.getProperty("jdk.http.auth.proxying.disabledSchemes");
        if (tunnelingProp == null || proxyingProp == null) {
            throw new Exception(String.format("Legacy proxy is enabled, user and password are configured, able to connect from command-line through legacy proxy to %s but system properties: jdk.http.auth.tunneling.disabledSchemes and jdk.http.auth.proxying.disabledSchemes are not configured", testUrl));
        }
    }

    private void checkThroughJava() throws Exception {
        HttpsURLConnection connection = null;
        try {
    		URL url = new URL(testUrl);
    		// The connection uses the JVM default ProxySelector and Authenticator, so this stage
    		// tests whatever those are set to, not the credentials held in this object.
    		connection = (HttpsURLConnection)url.openConnection();
    		connection.setInstanceFollowRedirects(true);
    		connection.setConnectTimeout(timeoutMs);
    		connection.setReadTimeout(timeoutMs);
    		connection.setRequestMethod("GET");
            int responseCode = connection.getResponseCode();
            boolean usedProxy = connection.usingProxy();
            // For status 400 and above getInputStream throws, so such responses reach the catch
            // block instead of the response-code check.
            drain(connection.getInputStream());
            drain(connection.getErrorStream());
            if (responseCode != 200) {
                throw new Exception(String.format("Legacy proxy is enabled, user and password are configured, able to connect from command-line through legacy proxy to %s, tunneling system properties are configured, but unable to connect from Java through legacy proxy; response code: %d. Proxy status: %s", testUrl, responseCode, usedProxy ? "Proxy was used" : "No proxy used"));
            }
        } catch (Exception e) {
        	// Every exception, including the non-200 one thrown above, is rewrapped here, keeping
        	// only its string form.
        	throw new Exception(String.format("HTTPS Legacy Proxy request failed: %s", e));
        } finally {
            if (connection != null) {
            	connection.disconnect();
            }
        }
    }

    /**
     * Reads and discards the rest of a stream in 1 KB chunks and closes it; a null stream, which
     * getErrorStream gives when there was no error, is skipped.
     */
    private void drain(InputStream stream) throws IOException {
    	if (stream == null) {
    		return;
    	}
        byte[] buffer = new byte[1024];
        try (InputStream is = stream) {
            while (is.read(buffer) != -1) {
            }
        }
    }
}

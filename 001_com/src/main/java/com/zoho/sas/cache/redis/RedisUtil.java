/*
 * Static helpers for Redis client setup. It lazily builds one shared TLS 1.2 socket factory and
 * parameter set, and picks TLS and plain ports from a JSON config with optional proxy overrides.
 * It reads grid configuration properties through the main database or a dedicated read-only
 * connection, and turns strings into hex SHA-256. It also caches the Redis db start index and the
 * full credential set loaded from the startup schema. The credential cache lasts until
 * ReloadRedisCredential clears it, and the next getRedisCredential call then queries it again.
 */
package com.zoho.sas.cache.redis;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASInitializer;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.server.Propagator;
import com.zoho.cache.cg.RedisConnectionPoolHandler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class RedisUtil {

    private static final Logger LOGGER = Logger.getLogger(RedisUtil.class.getName());

    /**
     * QueryProvider key for the read-only lookup; the query is filled with the schema name and the
     * property name.
     */
    private static final String GET_GRID_CONFDB_PROPVAL = "com.zoho.cache.cg.RedisConnectionPoolHandler.GetGridConfDBPropValue";

    /**
     * QueryProvider key for the credential query, filled with the startup schema name.
     */
    private static final String FETCH_REDIS_CREDENTIALS = "com.zoho.sas.cache.redis.RedisUtil.fetchRedisCredentials";

    public static final String TLS_V_1_2 = "TLSv1.2";

    private static final String  SHA_256 = "SHA-256";

    private static SSLSocketFactory sslSocketFactory = null;
    private static SSLParameters sslParameters = null;

    /**
     * Volatile so the null written by ReloadRedisCredential is seen by other threads, which then
     * reload on their next getRedisCredential call.
     */
    private static volatile RedisCredential redisCredential = null;

    /**
     * Null means not yet loaded; once set, the value is reused for the life of the class.
     */
    private static Integer dbStart = null;

    /**
     * Built once under the class lock and checked again inside the lock, so a thread that waited
     * for the lock returns the factory another thread built. Any setup exception is rethrown as a
     * RuntimeException.
     */
    public static SSLSocketFactory getSSLSocketFactory() {
        if (Objects.isNull(sslSocketFactory)) {
            synchronized (RedisUtil.class) {
                if (Objects.isNull(sslSocketFactory)) {
                    try {
                        SSLContext ctx = SSLContext.getInstance(TLS_V_1_2);
                        ctx.init(null, trustAllCerts, new SecureRandom());
                        sslSocketFactory = ctx.getSocketFactory();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return sslSocketFactory;
    }

    /**
     * Same lazy pattern as the socket factory; the parameters limit the handshake protocols to
     * TLSv1.2 only.
     */
    public static SSLParameters getSSLParameters() {
        if (Objects.isNull(sslParameters)) {
            synchronized (RedisUtil.class) {
                if (Objects.isNull(sslParameters)) {
                    SSLParameters sslParams = new SSLParameters();
                    sslParams.setProtocols(new String[] {TLS_V_1_2});
                    sslParameters = sslParams;
                }
            }
        }
        return sslParameters;
    }

    private static TrustManager[] trustAllCerts = new TrustManager[] {
            new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {}
                public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {}
                public X509Certificate[] getAcceptedIssuers() {return new X509Certificate[0];}
            }
    };

    /**
     * Starts from "tls-port" (default 6380). Unless "proxy-tls-port-redirection" is false,
     * "proxy-tls-port" replaces it when present. Example: {"tls-port":7000,"proxy-tls-port":7443}
     * gives 7443, and adding "proxy-tls-port-redirection":false gives 7000.
     */
    public static int getTLSPort(JSONObject config) {
        int port = config.optInt("tls-port", 6380);
        if(config.optBoolean("proxy-tls-port-redirection", true)) {
            port = config.optInt("proxy-tls-port", port);
        }
        return port;
    }

    /**
     * Same rule for the plain port: "port" (default 6379), replaced by "proxy-port" unless
     * "proxy-port-redirection" is false.
     */
    public static int getNonTLSPort(JSONObject config) {
        int port = config.optInt("port", 6379);
        if(config.optBoolean("proxy-port-redirection", true)) {
            port = config.optInt("proxy-port", port);
        }
        return port;
    }

    /**
     * Read-only app servers query the grid config database directly; all others read through
     * Configuration on the main database.
     */
    public static String getGridConfDetails(String propName) throws Exception {
        if(Configuration.isAppReadOnly) {
            return getGridConfDetailsForRO(propName);
        }
        return getGridConfDetailsForMain(propName);
    }

    private static String getGridConfDetailsForMain(String propName) throws Exception {
        Object obj = null;
        try {
            // Saves the thread's current database binding before switching, so the finally block
            // restores it even when Configuration.get throws.
            obj = SASThreadLocal.getThreadLocal();
            SASThreadLocal.setToMainDatabase();

            return Configuration.get(propName);
        }
        finally {
            SASThreadLocal.setThreadLocal(obj);
        }

    }
    private static String getGridConfDetailsForRO(String propName) throws Exception {
        Connection gridconfigdbConnection = Cluster.getDedicatedConnectionForROAppServer();
        try(Statement statement = gridconfigdbConnection.createStatement();
            ResultSet resultSet = statement.executeQuery(QueryProvider.get(GET_GRID_CONFDB_PROPVAL, SASInitializer.getProp("schemaname"), propName));) {
            String propVal = null;
            // Only the first column of the first row is used; no matching row returns null.
            if(resultSet.next()) {
                propVal = resultSet.getString(1);
            }
            return propVal;
        }
    }

    /**
     * Digests the UTF-8 bytes; a null argument throws NullPointerException.
     */
    public static String toSHA256(String pass) throws Exception {
        return byteToHexString(MessageDigest.getInstance(SHA_256).digest(pass.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, which leaves a
     * zero-padded pair. Example: byte 0x0a gives 266, then "10a", then "0a"; byte -1 gives 511,
     * then "1ff", then "ff". A SHA-256 digest becomes 64 lowercase hex characters.
     */
    private static String byteToHexString(byte[] input) {

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < input.length; i++) {
            sb.append(Integer.toString((input[i] & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    public static int getDBStart() throws Exception {
        if(Objects.isNull(dbStart)) {
            Map<String, String> mp = RedisConnectionPoolHandler.getResultSetAsMap("SELECT PROPNAME, PROPVAL FROM "+RedisConnectionPoolHandler.STARTUP_SCHEMA+".GridConfiguration WHERE PROPNAME ='redis-db-start'");
            // A missing row yields 0. A non-numeric value throws NumberFormatException and leaves
            // dbStart null, so the next call queries again.
            dbStart = mp.get("redis-db-start") == null ? 0 : Integer.parseInt(mp.get("redis-db-start"));
        }
        return dbStart;
    }

    public static RedisCredential getRedisCredential() throws Exception {
        // Reads the volatile field once into a local, so a reset between the null check and the
        // return cannot make this method return null.
        RedisCredential cred = redisCredential;
        if(Objects.isNull(cred)) {
            Map<String, String> credMp = RedisConnectionPoolHandler.getResultSetAsMap(QueryProvider.get(FETCH_REDIS_CREDENTIALS,RedisConnectionPoolHandler.STARTUP_SCHEMA));
            // Keys absent from the map become null fields; the root user name is fixed as "root"
            // rather than read from the map.
            cred = new RedisCredential(
                    credMp.get("redis-fos-username"),
                    credMp.get("redis-fos-password"),
                    "root",
                    credMp.get("redis-root-password"),
                    credMp.get("redis-app-username"),
                    credMp.get("redis-app-password"),
                    credMp.get("redis-readonly-username"),
                    credMp.get("redis-readonly-password"),
                    credMp.get("redis-repl-username"),
                    credMp.get("redis-repl-password"),
                    credMp.get("redis-kek-fos-password"),
                    credMp.get("redis-kek-root-password"),
                    credMp.get("redis-kek-app-password"),
                    credMp.get("redis-kek-readonly-password"),
                    credMp.get("redis-kek-repl-password"),
                    credMp.get("redis-sec-fos-password"),
                    credMp.get("redis-sec-root-password"),
                    credMp.get("redis-sec-app-password"),
                    credMp.get("redis-sec-readonly-password"),
                    credMp.get("redis-sec-repl-password"),
                    credMp.get("redis-sec-kek-fos-password"),
                    credMp.get("redis-sec-kek-root-password"),
                    credMp.get("redis-sec-kek-app-password"),
                    credMp.get("redis-sec-kek-readonly-password"),
                    credMp.get("redis-sec-kek-repl-password")
            );
            redisCredential = cred;
        }
        return cred;
    }

    /**
     * Propagator task that clears the cached credentials, so the next getRedisCredential call
     * reloads them, and then reloads Configuration's credential mask. Exceptions are logged rather
     * than rethrown.
     */
    public static class ReloadRedisCredential implements Propagator.Task {
        @Override
        public void executeTask(List<Long> work, List<String> names) throws Exception {
            try {
                redisCredential = null;
                Configuration.reloadRedisCredentialMask();
            }catch(Exception e) {
                LOGGER.log(Level.SEVERE,"Exception occured while reloading redisCredential. EX: ", e);
            }
        }
    }
}

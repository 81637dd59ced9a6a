/*
 * Opens a Snowflake JDBC connection through DirectDBConnection after placing credentials in the
 * shared info properties: either a PEM private key, encrypted or not, or an OAuth token. The token
 * comes from the accessToken setting, or it is fetched from the token endpoint with a refresh
 * token or an authorization code. If the server rejects a stored access token with error 390318
 * and the OAuth client settings are present, a new token is fetched and the connection is tried
 * once more.
 */
package com.zoho.tap.database.dbconnection;

import com.zoho.config.DPIOUtil;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.tap.database.SnowflakeAuthUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.security.PrivateKey;
import java.security.Security;
import java.sql.Connection;

import net.snowflake.client.internal.jdbc.SnowflakeReauthenticationRequest;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.json.JSONObject;

public class SnowflakeConnection extends DirectDBConnection {
    public SnowflakeConnection(JSONObject config) throws Exception {
        super(config);
    }

    @Override
    public Connection getConnection() throws Exception {
        // Set only when a stored token was sent, which is the one case where a retry with a fresh
        // token is attempted.
        boolean oldAccessTokenUsed = false;
        boolean canConnectWithOauth = false;
        // A private key takes precedence, and OAuth settings are then ignored entirely, so no
        // retry is possible on that path.
        if (config.has("privateKey")) { // No I18N
            String privateKeyPassPhrase = config.has("privateKeyPassPhrase") ? config.getString("privateKeyPassPhrase") : null; // No I18N
            Reader privateKeyReader = new StringReader(config.getString("privateKey")); // No I18N
            // The key is kept in the inherited privateKey field and also passed to the driver
            // under the privateKey property.
            privateKey = extractPrivateKey(privateKeyReader, privateKeyPassPhrase);
            info.put("privateKey", privateKey);
        } else {
            // All four OAuth client settings must exist before a token can be fetched. With
            // neither these nor accessToken present, this method adds no authentication
            // properties.
            canConnectWithOauth = config.has("client_id") && config.has("client_secret") && config.has("token_url") && config.has("redirect_uri"); // No I18N
            if (config.has("accessToken")) {
                oldAccessTokenUsed = true;
                setOAuthTokenToConnectionParams(config.getString("accessToken"));
            } else if (canConnectWithOauth) {
                generateAndSetOAuthTokenToConnectionParams();
            }
        }
        try {
            return super.getConnection();
        } catch (SnowflakeReauthenticationRequest e) {
            // Retries once, only when the error code is 390318, the token came from config and a
            // new one can be fetched; a second failure propagates.
            if (e.getErrorCode() == 390318 && oldAccessTokenUsed && canConnectWithOauth) {
                generateAndSetOAuthTokenToConnectionParams();
                return super.getConnection();
            }
            throw e;
        }
    }

    /**
     * Sets the authenticator both on the inherited field and in info, so the driver uses token
     * login.
     */
    private void setOAuthTokenToConnectionParams(String token) {
        this.authenticator = "oauth"; // No I18N
        info.put("token", token); // No I18N
        info.put("authenticator", authenticator); // No I18N
    }

    private void generateAndSetOAuthTokenToConnectionParams() throws Exception {
        String clientId = config.getString("client_id"); // No I18N
        String clientSecret = config.getString("client_secret"); // No I18N
        String tokenURL = config.getString("token_url"); // No I18N
        String redirectURI = config.getString("redirect_uri"); // No I18N
        // A refresh token is preferred; without one, the authorization_code value is exchanged,
        // and getString throws if neither exists.
        String tokenOrCodeKey = config.has("refresh_token") ? "refresh_token" : "authorization_code"; // No I18N
        String codeOrRefreshToken = config.getString(tokenOrCodeKey);
        // Copies proxy settings under the key names passed to SnowflakeAuthUtil. A missing
        // proxyUser or proxyPassword leaves that key out, because org.json's put with a null value
        // removes the key.
        JSONObject proxyConfig = new JSONObject();
        proxyConfig.put("useProxy", config.optBoolean("useProxy", false)); // No I18N
        proxyConfig.put("proxy_username", config.opt("proxyUser")); // No I18N
        proxyConfig.put("proxy_password", config.opt("proxyPassword")); // No I18N
        proxyConfig.put("proxy_hostname", config.optString("proxy_hostname")); // No I18N
        proxyConfig.put("proxy_port", config.optInt("proxy_port")); // No I18N
        // Only the access_token field of the response is used.
        String token = SnowflakeAuthUtil.getOAuthTokenResponse(clientId, clientSecret, tokenURL, tokenOrCodeKey, codeOrRefreshToken, redirectURI, proxyConfig)
                                        .optString("access_token"); // No I18N
        setOAuthTokenToConnectionParams(token);
    }

    /**
     * Reads one PEM object: an encrypted PKCS#8 key needs the passphrase to decrypt, and an
     * unencrypted PKCS#8 key is used as is. I/O, operator and PKCS failures are reported as
     * INVALID_OR_UNSUPPORTED_PRIVATE_KEY.
     */
    private PrivateKey extractPrivateKey(Reader privateKeyReader, String privateKeyPassphrase) throws TapException {
        try {
            PrivateKeyInfo privateKeyInfo = null;
            // Registers BouncyCastle so the converter below can select it by the name BC; later
            // calls add nothing, because addProvider ignores a provider that is already installed.
            Security.addProvider(new BouncyCastleProvider());
            PEMParser pemParser = new PEMParser(privateKeyReader);
            Object pemObject = pemParser.readObject();
            if (pemObject instanceof PKCS8EncryptedPrivateKeyInfo) {
                // A missing passphrase gets its own error before any decryption is attempted.
                if (privateKeyPassphrase == null) {
                    DPIOUtil.logError("No passphrase given for encrypted Private key.");
                    throw new TapException(TapError.PASSPHRASE_REQUIRED_FOR_ENCRYPTED_PRIVATE_KEY);
                }
                PKCS8EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = (PKCS8EncryptedPrivateKeyInfo) pemObject;
                InputDecryptorProvider pkcs8Prov = new JceOpenSSLPKCS8DecryptorProviderBuilder().build(privateKeyPassphrase.toCharArray());
                privateKeyInfo = encryptedPrivateKeyInfo.decryptPrivateKeyInfo(pkcs8Prov);
            } else if (pemObject instanceof PrivateKeyInfo) {
                privateKeyInfo = (PrivateKeyInfo) pemObject;
            }
            pemParser.close();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
            return converter.getPrivateKey(privateKeyInfo);
        } catch (IOException | OperatorCreationException | PKCSException e) {
            DPIOUtil.logError("Exception while extracting private key");
            DPIOUtil.logError(e);
            throw new TapException(TapError.INVALID_OR_UNSUPPORTED_PRIVATE_KEY, e);
        }
    }
}

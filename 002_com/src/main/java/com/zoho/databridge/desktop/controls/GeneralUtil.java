/*
 * Shared helpers for the desktop agent. They cover lazy loading of conf/databridge.properties, a
 * sleep that logs interruption, reversible AES encoding of refresh tokens keyed by the agent id,
 * and an HTTPS PUT that reports agent status to the server. The properties are read once into a
 * static field on the first getSysProp call.
 */
package com.zoho.databridge.desktop.controls;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.agent.uploader.ZSAgentResultUploader;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class GeneralUtil {

	/**
	 * Resolved from user.dir when the class loads, so later changes to the working directory do
	 * not move it.
	 */
	private static final String DATA_BRIDGE_PROP_FILE = System.getProperty("user.dir") + File.separator + "conf"
			+ File.separator + "databridge.properties";

	private static Properties dataBridgeProps = null;

	private static void initialize() throws Exception {
		dataBridgeProps = new Properties();
		try (FileInputStream in = new FileInputStream(new File(DATA_BRIDGE_PROP_FILE))) {
			dataBridgeProps.load(in);
		}
	}

	public static String getSysProp(String key) {
		if (dataBridgeProps == null) {
			try {
				// initialize assigns the Properties object before opening the file, so a failed
				// load leaves it empty but non-null; the error is logged, this and later calls
				// return null for every key, and the file is never retried.
				initialize();
			} catch (Exception e) {
				ZDBLoggerUtil.logErrorMessage(e);
			}
		}
		return dataBridgeProps.getProperty(key);
	}
	
	public static void delay(long millis, String module) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			ZDBLoggerUtil.logErrorMessage(module, e);
		}
	}

	public static String encryptRefreshToken(String agentuid, String refreshToken) {
		try {
			// The raw bytes of agentuid, in the platform charset, are the AES key, so they must be
			// 16, 24 or 32 bytes long; any other length throws InvalidKeyException and the token
			// comes back as given.
			SecretKeySpec key = new SecretKeySpec(agentuid.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] encrypt = cipher.doFinal(refreshToken.getBytes());
			return new String(Base64.getEncoder().encode(encrypt));
		} catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | BadPaddingException
				| IllegalBlockSizeException e) {
			// On any listed crypto failure the result equals the input, so callers cannot tell
			// from the return value whether encryption happened.
			return refreshToken;
		}
	}

	public static String decryptRefreshToken(String agentuid, String encryptedToken) {
		try {
			SecretKeySpec key = new SecretKeySpec(agentuid.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			// Invalid Base64 throws IllegalArgumentException, which is not among the caught types
			// and reaches the caller.
			return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedToken)));
		} catch (BadPaddingException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
				| IllegalBlockSizeException e) {
			return encryptedToken;
		}
	}

	/**
	 * Wraps params as {"agent": params}, sends it URL-encoded in the input_data query parameter of
	 * a PUT to the agent's own resource, and returns the HTTP status. No request body is written,
	 * and the headers come from ZSAgentResultUploader.
	 */
	public static int updateAgentStatus(JSONObject params) throws Exception {

		JSONObject inputData = new JSONObject();
		inputData.put("agent", params);
		String urlPath = ZSAgentResultUploader.getBasePath() + "agents/" + ServerAgentConstants.getAgentUniqueID()
				+ "?input_data=" + URLEncoder.encode(inputData.toString(), StandardCharsets.UTF_8.toString());
		
		URL url = new URL(urlPath);
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		conn.setUseCaches(false);
		conn.setDoInput(true);

		conn.setDoOutput(true);
		conn.setRequestMethod("PUT");
		ZSAgentResultUploader.addDataPrepConnProperty(conn);
		int status;
		try {
			// Reading the response code is what sends the request; the finally block disconnects
			// even if it throws.
			status = conn.getResponseCode();
		} finally {
			conn.disconnect();
		}
		// Statuses of 300 and above are logged but still returned, so callers decide how to react.
		if (status > 299) {
			ZDBLoggerUtil.logErrorMessage("Agent Update Request; Failed Status Code : " + status);
		}
		return status;
	}
}

package com.calvodex.eum.agent.util.encryptiondecryption;

import com.zoho.agent.exception.ZDAgentError;
import com.zoho.agent.exception.ZDAgentException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Stack;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * @Description <code>interface EncryptDecrypt</code> versioned encryption and decryption of streams
 */
public interface EncryptDecrypt {

	public enum VersionEntity {
		VERSION1,
		VERSION2;

		static public VersionEntity getVersionEntity(String versionName) {
			if (versionName == null || versionName.isEmpty()) {
				return null;
			}
			for (VersionEntity version : VersionEntity.values()) {
				if (version.toString().toLowerCase()
						.equals(versionName)) {
					return version;
				}
			}
			return null;
		}
	}

	/**
	 * It will returns corresponding version's instance.
	 * 
	 * @param versionName {@link String} - version just like version1
	 * @return {@link EncryptDecrypt}
	 */
	static EncryptDecrypt getVersionInstance(String versionName) {
		switch (VersionEntity.getVersionEntity(versionName)) {
			case VERSION1: {
				return new EncryptionDecryptionVersion1();
			}
		}
		return null;
	}

	/**
	 * It will checks whether the braces in the given string are balanced.
	 * 
	 * @param stream {@link String} - decrypted content
	 * @throws Exception throws {@link ZDAgentException} if the braces are not balanced
	 *
	 */
	static void isBalanced(String stream) throws Exception {
		Stack<Character> stack = new Stack<Character>();
		int startIndex = 0;
		for (char c : stream.toCharArray()) {
			if (c == '{') {
				if (!(startIndex > 0)) {
					startIndex = stream.indexOf(c);
				}
				stack.push(c);
			}
			else if (c == '}') {
				if (stack.isEmpty() || (stack.pop() != '{')) {
					throw new ZDAgentException(ZDAgentError.CORRUPTED_FILE);
				}
			}
		}
		if (!stack.isEmpty()) {
			throw new ZDAgentException(ZDAgentError.CORRUPTED_FILE);
		}
	}

	/**
	 * It will encrypt the stream.
	 * 
	 * @param inputStream {@link InputStream}
	 * @param version  {@link String}
	 * @return {@link InputStream} - encrypted stream
	 * @throws Exception
	 *
	 */
	static InputStream encryptInputStream(InputStream inputStream,
			String version) throws Exception {
		if (version != null && version.equals(EncryptDecryptConstants.VERSION_1)) {
			EncryptDecrypt encryptionVersion = getVersionInstance(version);
			inputStream = encryptionVersion.encryptInputStream(inputStream);
		}
		byte[] universalKeyByteArray = UNIVERSAL_KEY.getBytes();
		String universalKey = Base64.getEncoder()
				.encodeToString(universalKeyByteArray);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream dataIS = EncryptDecryptUtil
				.encrypt(inputStream, universalKey);
		out.write(Hex.encodeHexString(IOUtils.toByteArray(dataIS)).getBytes(
				StandardCharsets.UTF_8));
		inputStream = new ByteArrayInputStream(out.toByteArray());
		return inputStream;
	}

	/**
	 * It allows to decrypt the stream.
	 * 
	 * @param inputStream {@link InputStream} - encrypted input stream
	 * @return {@link InputStream} - decrypted Input stream
	 * @throws Exception
	 *
	 */
	static InputStream decryptInputStream(InputStream inputStream)
			throws Exception {
		byte[] universalKeyByteArray = UNIVERSAL_KEY.getBytes();
		String universalKey = Base64.getEncoder()
				.encodeToString(universalKeyByteArray);
		inputStream = EncryptDecryptUtil.decrtpt(inputStream, universalKey);
		String inputStreamToString = IOUtils
				.toString(inputStream, StandardCharsets.UTF_8);
		isBalanced(inputStreamToString);
		// leading JSON header holds the version and key, the rest is the payload
		int startIndex = inputStreamToString.indexOf('{');
		int endIndex = inputStreamToString.lastIndexOf('}') + 1;
		String encryptionData = inputStreamToString
				.substring(startIndex, endIndex);
		inputStream = new ByteArrayInputStream(inputStreamToString
				.substring(endIndex).getBytes());
		byte[] encryptionDetailArray = encryptionData.getBytes();
		String encryptionDetail = new String(encryptionDetailArray);
		JSONObject encryptionDetailJson = new JSONObject(encryptionDetail);
		EncryptDecrypt instance = EncryptDecrypt
				.getVersionInstance(encryptionDetailJson.get("version")
						.toString());
		inputStream = instance.decryptInputStream(inputStream,
				encryptionDetailJson);
		return inputStream;
	}

	/**
	 * It will let to encrypt the stream which has given in the parameters
	 * 
	 * @param inputStream {@link InputStream} - input stream to encrypt
	 * @return {@link InputStream} - encrypted Input stream
	 * @throws Exception
	 *
	 */
	InputStream encryptInputStream(InputStream inputStream) throws Exception;

	/**
	 * It will let to decrypt the stream which has given in the parameters
	 * 
	 * @param inputStream {@link InputStream} - input stream to decrypt
	 * @param encryptionDetails {@link JSONObject} - encryption details read from the header
	 * @return {@link InputStream} - decrypted Input Stream
	 * @throws Exception
	 *
	 */
	InputStream decryptInputStream(InputStream inputStream,
			JSONObject encryptionDetails) throws Exception;

	static final String UNIVERSAL_KEY = "<UNIVERSAL_KEY>";
}

/*
 * Implements the version-1 scheme. Encryption draws a random 24-byte key and writes a JSON header
 * holding that key as hex and the version name, followed by the payload encrypted under the key's
 * Base64 form and written out as hex text. Decryption receives the header already parsed by
 * EncryptDecrypt.decryptInputStream and turns the hex key back into the same Base64 string.
 */
package com.calvodex.eum.agent.util.encryptiondecryption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Random;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * @Description <code>class EncryptionDecryptionVersion1 implements
 *              {@link EncryptDecrypt}</code> It's the version1 implementation
 *              of {@link EncryptDecrypt}
 */
public class EncryptionDecryptionVersion1 implements EncryptDecrypt {

	public EncryptionDecryptionVersion1() {
	}

	public InputStream encryptInputStream(InputStream inputStream)
			throws Exception {
		Random random = new SecureRandom();
		// 24 bytes become 48 hex characters in the header and a 32-character Base64 key for
		// EncryptDecryptUtil.
		byte[] randomKey = new byte[24];
		random.nextBytes(randomKey);
		String encryptionKey = Base64.getEncoder().encodeToString(randomKey);
		String kek = Hex.encodeHexString(randomKey);
		JSONObject encryptionDetail = new JSONObject();
		encryptionDetail.put(EncryptDecryptConstants.ENCRYPTKEY, kek);
		encryptionDetail.put(EncryptDecryptConstants.VERSION,
				EncryptDecryptConstants.VERSION_1);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// The header goes first, and the hex body holds only 0-9 and a-f with no braces. This lets
		// the caller treat the span from the first '{' to the last '}' as the header.
		outputStream
				.write(encryptionDetail.toString().getBytes(StandardCharsets.UTF_8));
		inputStream = EncryptDecryptUtil.encrypt(inputStream, encryptionKey);
		outputStream.write(Hex.encodeHexString(IOUtils.toByteArray(inputStream))
				.getBytes(StandardCharsets.UTF_8));
		inputStream = new ByteArrayInputStream(outputStream.toByteArray());
		return inputStream;
	}

	public InputStream decryptInputStream(InputStream inputStream,
			JSONObject encryptionDetails) throws Exception {
		String decryptionKey = encryptionDetails.get(EncryptDecryptConstants.ENCRYPTKEY)
				.toString();
		byte[] decryptionKeyByteArray = Hex.decodeHex(decryptionKey
				.toCharArray());
		// Hex decoding and then Base64 encoding rebuild exactly the key string that
		// encryptInputStream passed to encrypt.
		decryptionKey = Base64.getEncoder().encodeToString(
				decryptionKeyByteArray);
		return EncryptDecryptUtil.decrtpt(inputStream, decryptionKey);
	}
}

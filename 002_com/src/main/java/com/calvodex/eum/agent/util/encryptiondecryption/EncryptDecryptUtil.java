package com.calvodex.eum.agent.util.encryptiondecryption;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;

/**
 * AES stream helpers for {@link EncryptDecrypt}. The key is given Base64 encoded; the AES key is
 * the SHA-256 of its bytes. encrypt returns raw bytes (IV first) which callers hex-encode;
 * decrtpt takes that hex text back.
 */
public class EncryptDecryptUtil {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	public static InputStream encrypt(InputStream inputStream, String key) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
		byte[] data = cipher.doFinal(IOUtils.toByteArray(inputStream));
		byte[] out = Arrays.copyOf(iv, iv.length + data.length);
		System.arraycopy(data, 0, out, iv.length, data.length);
		return new ByteArrayInputStream(out);
	}

	public static InputStream decrtpt(InputStream inputStream, String key) throws Exception {
		String hex = IOUtils.toString(inputStream, StandardCharsets.UTF_8).trim();
		byte[] in = Hex.decodeHex(hex.toCharArray());
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(in, 0, 16));
		return new ByteArrayInputStream(cipher.doFinal(in, 16, in.length - 16));
	}

	private static SecretKeySpec secretKey(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(key));
		return new SecretKeySpec(digest, "AES");
	}
}

/*
 * Each side calls computeSharedSecret with its own private key and the peer's public key, then
 * deriveSymmetricKey on the result, which gives both sides the same AES key for encrypt and
 * decrypt. Every message carries its own random 12-byte IV. The GCM tag is checked on decrypt, so
 * a message that was altered or made with another key throws.
 */
package com.zoho.scheduler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Session encryption of the task-engine connection: an ECDH shared secret, an AES key hashed from
 * it, and AES-GCM messages sent as Base64 of IV followed by cipher text.
 */
public class KeyDerivationUtil
{
	private static final int IV_LENGTH = 12;
	private static final SecureRandom RANDOM = new SecureRandom();

	public static byte[] computeSharedSecret(PrivateKey privateKey, PublicKey publicKey) throws Exception
	{
		KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
		agreement.init(privateKey);
		agreement.doPhase(publicKey, true);
		return agreement.generateSecret();
	}

	public static SecretKey deriveSymmetricKey(byte[] secret) throws Exception
	{
		// SHA-256 gives 32 bytes, so the key is an AES-256 key.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret);
		return new SecretKeySpec(hash, "AES");
	}

	public static String encrypt(String data, SecretKey key) throws Exception
	{
		byte[] iv = new byte[IV_LENGTH];
		// A fresh random IV is made for each message because GCM must never reuse an IV with the
		// same key.
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		// The output is the plain text length plus a 16-byte tag. For example, 5 bytes of text
		// give 21 bytes, 33 with the IV, which encode to 44 Base64 characters.
		byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
		byte[] message = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, message, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, message, IV_LENGTH, encrypted.length);
		return Base64.getEncoder().encodeToString(message);
	}

	public static String decrypt(String data, SecretKey key) throws Exception
	{
		// trim removes surrounding whitespace, such as a trailing newline, before Base64 decoding.
		byte[] message = Base64.getDecoder().decode(data.trim());
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The first 12 bytes are the IV; doFinal decrypts and authenticates the rest, which is the
		// cipher text followed by the tag.
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, message, 0, IV_LENGTH));
		return new String(cipher.doFinal(message, IV_LENGTH, message.length - IV_LENGTH), StandardCharsets.UTF_8);
	}
}

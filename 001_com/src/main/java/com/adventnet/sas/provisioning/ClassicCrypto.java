/*
 * Encrypts and decrypts strings with AES under a fixed key and writes ciphertext as upper-case
 * hex. Each call builds a new Cipher from the stored key, using the provider's default mode and
 * padding for AES. decrypt first bounds the input length, then parses the hex strictly or, when
 * sas.decrypter.flawed is true, with the lenient pattern-based parser. close zeroes the key array,
 * which is the same array the caller passed in, so the caller's copy is wiped too.
 */
package com.adventnet.sas.provisioning;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class ClassicCrypto implements Crypto, AutoCloseable {
	private static final Logger LOGGER = Logger.getLogger(ClassicCrypto.class.getName());
	private static final String SAS_DECRYPTER_KEY_UPPER_BOUND = "sas.decrypter.key.upper.bound";
	private static final int UPPER_BOUND_ARRIVED_FROM_DB_AND_CE = 10048;
	private static final String ENC_ALGO = "AES";
	private static final String ENC_DEC_CHARSET = "UTF-8";
	private static final String SAS_DECRYPTER_FLAWED = "sas.decrypter.flawed";
	private final byte[] key;

	ClassicCrypto(byte[] key) {
		this.key = key;
	}

	@Override
	public String encrypt(String s) throws Exception {

		Cipher cipher = encryptionCipher();
		byte[] sourceBytes = s.getBytes(ENC_DEC_CHARSET);
		byte[] encryptedBytes = cipher.doFinal(sourceBytes);
		StringBuilder sb = new StringBuilder(encryptedBytes.length * 2);
		for (int i = 0; i < encryptedBytes.length; i++) {
			// A byte is sign-extended to int, so -128 gives "ffffff80" and only "80" is kept,
			// while 10 gives "a", which is padded to "0a" and written as "0A".
			String hex = Integer.toHexString(encryptedBytes[i]);
			int len = hex.length();
			if (len == 1) {
				hex = "0" + hex;
			}
			if (len > 2) {
				hex = hex.substring(len - 2);
			}
			sb.append(hex.toUpperCase());
		}
		return sb.toString();
	}

	private Cipher encryptionCipher()
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		SecretKeySpec skeySpec = new SecretKeySpec(key, ENC_ALGO);
		Cipher cipher = Cipher.getInstance(ENC_ALGO);
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		return cipher;
	}

	@Override
	public String decrypt(String s) throws Exception {
		// Runs before either parser, so an over-long string fails with IllegalArgumentException,
		// which decryptSilently does not catch.
		validateMaxLength(s);
		byte[] encryptedBytes;
		if (isFlawedDecrypterEnabled()) {
			encryptedBytes = encryptedBytesFlawed(s);
		} else {
			int valueLength = length(s);
			encryptedBytes = encryptedBytes(s, valueLength);
		}

		Cipher cipher = decryptionCipher();
		byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
		return new String(decryptedBytes, ENC_DEC_CHARSET);
	}

	private boolean isFlawedDecrypterEnabled() {
		return com.zoho.conf.Configuration.getBoolean(SAS_DECRYPTER_FLAWED, false);
	}

	@Deprecated
	private byte[] encryptedBytesFlawed(String s) {
		// Collects non-overlapping pairs of hex digits wherever they occur and skips other
		// characters; the array has s.length()/2 slots, or s.length() when that quotient is 0, and
		// unfilled slots stay zero.
		Pattern p = Pattern.compile("\\p{XDigit}\\p{XDigit}");
		byte[] encryptedBytes = null;
		Matcher m = p.matcher(s);
		if (s.length() / 2 == 0) {
			encryptedBytes = new byte[s.length()];
		} else {
			encryptedBytes = new byte[s.length() / 2];
		}
		int k = 0;
		while (m.find()) {
			encryptedBytes[k++] = (byte) Integer.parseInt(m.group(), 16);
		}
		return encryptedBytes;
	}

	private void validateMaxLength(String s) throws IllegalArgumentException {
		// The bound is 10048 characters unless the configuration key sets another value.
		int maxAllowedStringLength = com.zoho.conf.Configuration.getInteger(SAS_DECRYPTER_KEY_UPPER_BOUND,
				UPPER_BOUND_ARRIVED_FROM_DB_AND_CE);
		if (s.length() > maxAllowedStringLength) {
			String message = String.format(
					"The given string exceeds the maximum allowed length: Current length: %s, allowed length: %s",
					s.length(), maxAllowedStringLength);
			LOGGER.log(Level.WARNING, message);
			throw new IllegalArgumentException(message);
		}
	}

	private int length(String s) throws IllegalBlockSizeException {
		int valueLength = s.length();
		// Empty or odd-length input is rejected here, and decryptSilently turns that into
		// returning the input unchanged.
		if (valueLength == 0 || valueLength % 2 != 0) {
			throw new IllegalBlockSizeException("input length is not even or is zero: " + valueLength);
		}
		return valueLength;
	}

	private byte[] encryptedBytes(String s, int valueLength) throws IllegalBlockSizeException {
		byte[] encryptedBytes = new byte[valueLength / 2];
		try {
			for (int i = 0, j = 0; i < valueLength; j++) {
				// For example, "7F80" yields 127 and then 128 cast to byte, which is -128; any
				// pair that is not hex ends parsing with IllegalBlockSizeException.
				byte b = (byte) Integer.parseInt(s.substring(i, i + 2), 16);
				encryptedBytes[j] = b;
				i += 2;
			}
			return encryptedBytes;
		} catch (NumberFormatException nfe) {
			throw new IllegalBlockSizeException("input is not a pure hex string");
		}
	}

	private Cipher decryptionCipher()
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		SecretKeySpec skeySpec = new SecretKeySpec(key, ENC_ALGO);
		Cipher cipher = Cipher.getInstance(ENC_ALGO);
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		return cipher;
	}

	@Override
	public String decryptSilently(String s) throws Exception  {
		// Only an IllegalBlockSizeException, from the hex checks or from doFinal, returns the
		// input as it is; padding errors and the length bound still propagate.
		try {
			return decrypt(s);
		} catch (IllegalBlockSizeException ibse) {
			return s;
		} 
	}

	@Override
	public void close() throws Exception {
		Arrays.fill(key, (byte) 0);
	}
}

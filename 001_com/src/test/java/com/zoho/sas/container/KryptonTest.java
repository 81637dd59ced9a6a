/*
 * Stores a random AES key in the Linux kernel keyring, then encrypts a known value under it. It
 * then checks that Krypton, as the configured decrypter, reads an ENC(...) setting back in clear,
 * and that DbSecret decrypts the same stored text. The test is skipped where keyctl is absent.
 */
package com.zoho.sas.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** A value encrypted under the kernel keyring's key is read back in clear through DbSecret. */
class KryptonTest {

	private static void sh(String cmd) throws Exception {
		Process p = new ProcessBuilder("/bin/sh", "-c", cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
	}

	@Test
	void decryptsWithTheKeyringKey() throws Exception {
		// assumeTrue marks the test as skipped, not failed, when neither keyctl path exists.
		assumeTrue(new File("/usr/bin/keyctl").exists() || new File("/bin/keyctl").exists(), "keyutils not installed");
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		// The keyring zcp_keyring under the user keyring is created only when the search for it
		// fails, so repeated runs reuse it.
		sh("keyctl search @u keyring zcp_keyring >/dev/null 2>&1 || keyctl newring zcp_keyring @u >/dev/null");
		// The key is passed to keyctl as Base64 text under the name zcp-zs-kek, inside
		// zcp_keyring.
		sh("keyctl add user zcp-zs-kek " + Base64.getEncoder().encodeToString(key) + " %:zcp_keyring >/dev/null");

		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		// The stored form is the IV in hex followed by the ciphertext in hex. For example, the 10
		// bytes of redis-pass pad to one 16-byte block, so the text is 32 + 32 = 64 hex
		// characters.
		String stored = HexFormat.of().formatHex(iv) + HexFormat.of().formatHex(c.doFinal("redis-pass".getBytes(StandardCharsets.UTF_8)));

		// A setting stored as ENC(...) is read in clear through the configured decrypter.
		System.setProperty("com.zoho.conf.Decrypter", Krypton.class.getName());
		System.setProperty("redis.password", "ENC(" + stored + ")");
		// Both properties are cleared in finally, so a failed assertion does not leave the
		// decrypter or the encrypted setting in place for later tests.
		try {
			assertEquals("redis-pass", com.zoho.conf.Configuration.getString("redis.password"));
		} finally {
			System.clearProperty("redis.password");
			System.clearProperty("com.zoho.conf.Decrypter");
		}
		assertEquals("redis-pass", DbSecret.decrypt(stored));
		// Building a Krypton with the stored length (64 here) must not throw.
		new Krypton(stored.length());
		// Two more hex digits make the ciphertext 17 bytes, not a whole number of AES blocks.
		// decrypt must then throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> DbSecret.decrypt(stored + "00"));
	}
}

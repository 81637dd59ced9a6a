package com.adventnet.sas.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

/**
 * Secrets are encrypted with the legacy secret's key and read back in clear; a plain value passes
 * checkAndDecrypt unchanged; production refuses to run without the legacy secret.
 */
class SecretCryptoTest {

	@Test
	void roundTripWithTheLegacySecret() throws Exception {
		System.setProperty("sas.legacy.secret", "dev-secret-0123456789");
		try {
			String stored = Configuration.encrypt("db-pass");
			assertNotEquals("db-pass", stored);
			assertTrue(stored.matches("[0-9A-F]{32}"), stored);
			assertEquals("db-pass", Configuration.decrypt(stored));
			assertEquals("db-pass", Configuration.checkAndDecrypt(stored));
			assertEquals("plain", Configuration.checkAndDecrypt("plain"));
		} finally {
			System.clearProperty("sas.legacy.secret");
		}
	}

	@Test
	void productionNeedsTheLegacySecret() throws Exception {
		// A fresh class loader gives the production flag, read once per class, its own classes.
		URL[] path = java.util.Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.map(p -> { try { return new File(p).toURI().toURL(); } catch (Exception e) { throw new RuntimeException(e); } })
				.toArray(URL[]::new);
		System.setProperty("production", "true");
		try (URLClassLoader loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
			Class<?> conf = loader.loadClass(Configuration.class.getName());
			InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> conf.getMethod("encrypt", String.class).invoke(null, "db-pass"));
			assertTrue(e.getCause().getMessage().contains("sas.legacy.secret"), e.getCause().getMessage());
		} finally {
			System.clearProperty("production");
		}
	}
}

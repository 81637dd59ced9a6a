/*
 * Builds a real node certificate setup with openssl in a temporary home, then loads it through
 * NodeCertificate. The test checks that the node's chain and trust anchor are read from the
 * .bullet folder. It also checks that a signature made with the node's private key verifies only
 * under the node certificate's public key.
 */
package com.zoho.sas.bullet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.sas.container.Attester;
import com.zoho.sas.container.Autografo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A node's certificate files made with openssl are parsed, and its key signs what its certificate verifies. */
class NodeCertificateTest {

	/**
	 * Runs the command through /bin/sh in the given folder. Stderr is merged into stdout, so a
	 * failing openssl call shows its output as the assertion message.
	 */
	private static void sh(File dir, String cmd) throws Exception {
		Process p = new ProcessBuilder("/bin/sh", "-c", cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
	}

	@Test
	void parsesBulletFilesAndSignsWithTheNodeKey() throws Exception {
		Path home = Files.createTempDirectory("home");
		File bullet = home.resolve(".bullet").toFile();
		bullet.mkdirs();
		// Makes a self-signed root (ca.key, ca.crt), a node key (bullet.pem) and a node
		// certificate signed by that root (bullet.crt). Appending ca.crt leaves bullet.crt holding
		// the node certificate first and the root second.
		sh(bullet, "openssl ecparam -name prime256v1 -genkey -noout -out ca.key"
				+ " && openssl req -new -x509 -key ca.key -subj /CN=root -days 2 -out ca.crt"
				+ " && openssl ecparam -name prime256v1 -genkey -noout -out bullet.pem"
				+ " && openssl req -new -key bullet.pem -subj /CN=node -out node.csr"
				+ " && openssl x509 -req -in node.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 2 -out bullet.crt"
				+ " && cat ca.crt >> bullet.crt");
		String userHome = System.getProperty("user.home");
		NodeCertificate nc;
		// user.home points at the temporary home only while the constructor runs, and the finally
		// block puts the old value back for the rest of the JVM.
		try {
			System.setProperty("user.home", home.toString());
			nc = new NodeCertificate();
		} finally {
			System.setProperty("user.home", userHome);
		}
		List<X509Certificate> chain = nc.partialCertChain().get();
		// Two entries, node then root, in the order the shell command wrote them into bullet.crt.
		assertEquals(2, chain.size());
		assertEquals("CN=node", chain.get(0).getSubjectX500Principal().getName());
		TrustAnchor anchor = nc.trustAnchors().get().iterator().next();
		assertEquals("CN=root", anchor.getTrustedCert().getSubjectX500Principal().getName());

		String signature = new Autografo(nc.privateKey()).sign("grid=1&time=42");
		Attester attester = new Attester(chain.get(0).getPublicKey());
		assertTrue(attester.verify("grid=1&time=42", signature));
		assertFalse(attester.verify("grid=2&time=42", signature));
		// The root's key must not accept the node key's signature.
		assertFalse(new Attester(anchor.getTrustedCert().getPublicKey()).verify("grid=1&time=42", signature));
	}
}

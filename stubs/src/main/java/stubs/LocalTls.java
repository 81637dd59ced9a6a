// Helper of the TLS stand-ins (agent API, data-prep, messaging): the self-signed key for
// localhost and 127.0.0.1 that they serve with, kept in a PKCS12 file.
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class LocalTls {

	private LocalTls() {
	}

	/**
	 * Loads keyFile, or makes a self-signed RSA key for localhost and 127.0.0.1 under alias and
	 * stores it there and, when trustFile is given, a trust store holding its certificate.
	 */
	public static KeyStore keyStore(File keyFile, File trustFile, String alias, char[] password) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		if (keyFile.isFile()) {
			try (InputStream in = new FileInputStream(keyFile)) {
				keys.load(in, password);
			}
			return keys;
		}
		keyFile.getAbsoluteFile().getParentFile().mkdirs();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=localhost");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
				new Date(now - 86400000L), new Date(now + 3650L * 86400000L), name, pair.getPublic());
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
				new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
		X509Certificate cert = new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		keys.load(null, null);
		keys.setKeyEntry(alias, pair.getPrivate(), password, new Certificate[] { cert });
		try (OutputStream out = new FileOutputStream(keyFile)) {
			keys.store(out, password);
		}
		if (trustFile != null) {
			KeyStore trust = KeyStore.getInstance("PKCS12");
			trust.load(null, null);
			trust.setCertificateEntry(alias, cert);
			try (OutputStream out = new FileOutputStream(trustFile)) {
				trust.store(out, password);
			}
		}
		return keys;
	}

	/** A TLS context that serves with the given key store. */
	public static SSLContext serverContext(KeyStore keys, char[] password) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}
}

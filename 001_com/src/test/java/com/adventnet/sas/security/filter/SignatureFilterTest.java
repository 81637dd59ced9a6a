/*
 * Stores the hex-encoded public half of a fresh EC key pair in GridApiAuthKey and starts the
 * served grid. Each test then builds a "grid-signature" header from three parts: a millisecond
 * timestamp, the algorithm name, and one or more hex signatures over that timestamp. It posts the
 * header to the statistics endpoint. post returns the trimmed body on a 200, or else the status
 * code as text. call folds either result into one number. Teardown stops the server, then deletes
 * the key row and restores the test home.
 */
package com.adventnet.sas.security.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sas.TestGridHome;
import com.zoho.sas.util.GridUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ZacApiFilter before the statistics servlet, in the filter chain of the grid's web.xml: grid API calls
 * pass only with a fresh "grid-signature" made by the key in GridApiAuthKey.
 */
class SignatureFilterTest {

	static Server jetty;
	static KeyPair key;
	/**
	 * A second EC pair whose public key is never stored, so its signatures stand for a key the
	 * grid does not know.
	 */
	static KeyPair other;

	@BeforeAll
	static void start() throws Exception {
		TestGridHome.init();
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		key = g.generateKeyPair();
		other = g.generateKeyPair();
		DataAccess.delete(new Criteria(new Column("GridApiAuthKey", "ID"), null, 1));
		DataObject d = new WritableDataObject();
		Row r = new Row("GridApiAuthKey");
		// getEncoded on an EC public key gives its X.509 form, and the row holds that as hex with
		// the same encoder that sign uses.
		r.set("PUBLIC_KEY", GridUtil.BASE16_ENCODE(key.getPublic().getEncoded()));
		r.set("IS_CACHEABLE", 1);
		d.addRow(r);
		DataAccess.add(d);
		// The server starts only after the key row is added, so the first request already finds
		// the key.
		jetty = TestGridHome.serveGrid();
	}

	@AfterAll
	static void stop() throws Exception {
		jetty.stop();
		DataAccess.delete(new Criteria(new Column("GridApiAuthKey", "ID"), null, 1));
		TestGridHome.restore();
	}

	static String sign(PrivateKey k, long time) throws Exception {
		Signature s = Signature.getInstance("SHA256withECDSA");
		s.initSign(k);
		// Only the decimal text of the timestamp is signed. For time 42 the bytes of "42" are
		// signed, and the same number has to lead the header.
		s.update(String.valueOf(time).getBytes());
		return GridUtil.BASE16_ENCODE(s.sign());
	}

	static String post(String signature, String type) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + jetty.getURI().getPort() + "/login/StatisticsProvider?type=" + type).openConnection();
		c.setRequestMethod("POST");
		if (signature != null) {
			c.setRequestProperty("grid-signature", signature);
		}
		int code = c.getResponseCode();
		// A refused call comes back as its code text, such as "401", so tests compare strings
		// whether or not the call passed.
		return code == 200 ? new String(c.getInputStream().readAllBytes()).trim() : String.valueOf(code);
	}

	static int call(String signature) throws Exception {
		String got = post(signature, "tracing_status");
		// A passing tracing_status body starts with the caller's address and maps to 200. Any
		// other result has to be a numeric code string, or parseInt throws.
		return got.startsWith("ip=127.0.0.1") ? 200 : Integer.parseInt(got);
	}

	@Test
	void signedStatisticsCallsSwitchConnectionTracing() throws Exception {
		long now = System.currentTimeMillis();
		String sig = now + "-SHA256withECDSA-" + sign(key.getPrivate(), now);
		// The same signed header is reused for four calls in a row, and the trace state set by one
		// call shows in the next status call.
		assertEquals("ip=127.0.0.1\nON", post(sig, "enable_trace"));
		assertEquals("ip=127.0.0.1\ntrue", post(sig, "tracing_status"));
		assertEquals("ip=127.0.0.1\nOFF", post(sig, "disable_trace"));
		assertEquals("ip=127.0.0.1\nfalse", post(sig, "tracing_status"));
		assertEquals("401", post(null, "enable_trace"));
	}

	@Test
	void onlyFreshSignaturesOfTheGridKeyPass() throws Exception {
		long now = System.currentTimeMillis();
		assertEquals(200, call(now + "-SHA256withECDSA-" + sign(key.getPrivate(), now)));
		assertEquals(401, call(null));
		assertEquals(401, call(now + "-SHA256withECDSA-" + sign(other.getPrivate(), now)));
		// A header with the timestamp and algorithm but no signature part.
		assertEquals(401, call(now + "-SHA256withECDSA"));
		long old = now - TimeUnit.MINUTES.toMillis(11);
		// A correct signature 11 minutes old is refused, while one 9 minutes old just below
		// passes.
		assertEquals(401, call(old + "-SHA256withECDSA-" + sign(key.getPrivate(), old)));
		long early = now - TimeUnit.MINUTES.toMillis(9);
		assertEquals(200, call(early + "-SHA256withECDSA-" + sign(key.getPrivate(), early)));
		// the second signature is tried when the first fails (key rollover)
		assertEquals(200, call(now + "-SHA256withECDSA-" + sign(other.getPrivate(), now) + "-" + sign(key.getPrivate(), now)));
	}
}

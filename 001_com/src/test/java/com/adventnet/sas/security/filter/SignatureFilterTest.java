package com.adventnet.sas.security.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sas.TestGridHome;
import com.adventnet.sas.server.GridService;
import com.zoho.sas.util.GridUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ZacApiFilter: grid API calls pass only with a fresh "grid-signature" made by the key in GridApiAuthKey. */
class SignatureFilterTest {

	static Server jetty;
	static KeyPair key;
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
		r.set("PUBLIC_KEY", GridUtil.BASE16_ENCODE(key.getPublic().getEncoded()));
		r.set("IS_CACHEABLE", 1);
		d.addRow(r);
		DataAccess.add(d);
		GridService.isStarting = false;

		jetty = new Server(0);
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.addFilter(ZacApiFilter.class, "/login/*", EnumSet.of(DispatcherType.REQUEST));
		ctx.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
				resp.getWriter().write("done");
			}
		}), "/login/*");
		jetty.setHandler(ctx);
		jetty.start();
	}

	@AfterAll
	static void stop() throws Exception {
		jetty.stop();
		DataAccess.delete(new Criteria(new Column("GridApiAuthKey", "ID"), null, 1));
	}

	static String sign(PrivateKey k, long time) throws Exception {
		Signature s = Signature.getInstance("SHA256withECDSA");
		s.initSign(k);
		s.update(String.valueOf(time).getBytes());
		return GridUtil.BASE16_ENCODE(s.sign());
	}

	static int call(String signature) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + jetty.getURI().getPort() + "/login/StatisticsProvider").openConnection();
		if (signature != null) {
			c.setRequestProperty("grid-signature", signature);
		}
		return c.getResponseCode();
	}

	@Test
	void onlyFreshSignaturesOfTheGridKeyPass() throws Exception {
		long now = System.currentTimeMillis();
		assertEquals(200, call(now + "-SHA256withECDSA-" + sign(key.getPrivate(), now)));
		assertEquals(401, call(null));
		assertEquals(401, call(now + "-SHA256withECDSA-" + sign(other.getPrivate(), now)));
		assertEquals(401, call(now + "-SHA256withECDSA"));
		long old = now - TimeUnit.MINUTES.toMillis(11);
		assertEquals(401, call(old + "-SHA256withECDSA-" + sign(key.getPrivate(), old)));
		long early = now - TimeUnit.MINUTES.toMillis(9);
		assertEquals(200, call(early + "-SHA256withECDSA-" + sign(key.getPrivate(), early)));
		// the second signature is tried when the first fails (key rollover)
		assertEquals(200, call(now + "-SHA256withECDSA-" + sign(other.getPrivate(), now) + "-" + sign(key.getPrivate(), now)));
	}
}

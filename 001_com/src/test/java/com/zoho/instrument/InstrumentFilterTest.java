/*
 * Turns instrumentation on and runs Jetty with InstrumentFilter in front of a servlet that always
 * answers "ok". It then sends three GET requests, two of them to the health path, and checks the
 * health-check time series before and after. The settings it changes are restored and the server
 * is stopped afterwards.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.sas.TestGridHome;
import com.adventnet.sas.ds.SASDataSource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

/** With instrumentation on, InstrumentFilter measures web requests and counts the health checks among them. */
class InstrumentFilterTest {

	@Test
	void requestsAreCountedByKind() throws Exception {
		TestGridHome.set("com.zoho.instrument", "true");
		TestGridHome.set("sas.http.port", "18080");
		TestGridHome.set("app.home", new java.io.File("001_com/home").getAbsolutePath());
		TestGridHome.set("app.context", "");
		InstrumentInitializer.initialize();
		// Set to true for the test and put back to false in finally, because it is a static shared
		// by the whole JVM.
		SASDataSource.SAS_SERVICE_STARTED = true;

		// Port 0 lets Jetty pick a free port, which getURI() reports afterwards.
		Server jetty = new Server(0);
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.addFilter(InstrumentFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		ctx.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
				resp.getWriter().write("ok");
			}
		}), "/*");
		jetty.setHandler(ctx);
		jetty.start();
		try {
			// Builds the same key the filter records under. Its series must be null before any
			// request is made.
			String health = new ParamVO("Jvm-Parameters", "Health Check Requests", "Request Stats", "Web Requests", 0L, 1L).getKey();
			assertNull(TimeSeries.get(health));
			for (String path : new String[] { "/_app/health", "/_app/health", "/login/page" }) {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + jetty.getURI().getPort() + path).openConnection();
				assertEquals(200, c.getResponseCode());
			}
			// After two health-check requests and one other request, the series holds 2 in both of
			// its values.
			assertArrayEquals(new long[] { 2, 2 }, TimeSeries.get(health));
		} finally {
			jetty.stop();
			SASDataSource.SAS_SERVICE_STARTED = false;
			TestGridHome.restore();
		}
	}
}

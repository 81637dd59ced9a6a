package com.adventnet.sas.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.mfw.Starter;
import com.adventnet.sas.TestGridHome;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The grid's cold start (first-start setup, all migrations and upgrade files, schedules) on an empty
 * test database (-Ddb.name, default gridstarttest), with the object cache's interceptor in the persistence
 * chain, until the health endpoint says the server is up.
 */
public class ColdStartTest {

	@Test
	public void coldStartReportsHealthy() throws Exception {
		String db = System.getProperty("db.name", "gridstarttest");
		String address = System.getProperty("mariadb.address", "127.0.0.1:3306");
		Path home = TestGridHome.freshHome(db, address);
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		System.setProperty("sas.http.port", String.valueOf(port));
		// reads and writes also pass the object cache's interceptor
		System.setProperty("persistence.interceptors", "com.adventnet.sas.persistence.event.interceptor.SASDataEventInterceptor,com.zoho.cache.cg.CGCacheInterceptor");
		System.setProperty("persistence.interceptor.CGCacheInterceptor.cache-name", "DSCache");
		try {
			Starter.main(new String[] { home.toString() });
			String body = "";
			for (int i = 0; i < 120 && !body.equals("sastrue"); i++) {
				Thread.sleep(500);
				HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/_app/health").openConnection();
				// 503 with the reason while the start is not through
				body = new String((con.getResponseCode() == 200 ? con.getInputStream() : con.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8).trim();
			}
			assertEquals("sastrue", body);
		} finally {
			System.clearProperty("persistence.interceptors");
			System.clearProperty("persistence.interceptor.CGCacheInterceptor.cache-name");
		}
	}
}

package com.adventnet.sas.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.mfw.Starter;
import com.adventnet.sas.TestGridHome;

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
		int port = TestGridHome.freePort();
		System.setProperty("sas.http.port", String.valueOf(port));
		// reads and writes also pass the object cache's interceptor
		System.setProperty("persistence.interceptors", "com.adventnet.sas.persistence.event.interceptor.SASDataEventInterceptor,com.zoho.cache.cg.CGCacheInterceptor");
		System.setProperty("persistence.interceptor.CGCacheInterceptor.cache-name", "DSCache");
		try {
			Starter.main(new String[] { home.toString() });
			assertEquals("sastrue", TestGridHome.awaitHealth(port, () -> true));
		} finally {
			System.clearProperty("persistence.interceptors");
			System.clearProperty("persistence.interceptor.CGCacheInterceptor.cache-name");
		}
	}
}

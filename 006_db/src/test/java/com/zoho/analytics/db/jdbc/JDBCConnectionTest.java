/*
 * Checks the JDBC connection wrappers against a MariaDB server, with login taking user and
 * password from system properties. One test runs a query on a direct connection and closes it.
 * Another shows a login to a socket that accepts but never replies failing in time. The SOCKS
 * variant marks its host for the proxy until its connection closes. A driver that throws an Error
 * must reach the caller as the cause of the exception.
 */
package com.zoho.analytics.db.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.analytics.db.connectivity.socks.SocksProxyAPI;

import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class JDBCConnectionTest
{
	static final String URL = System.getProperty("mariadb.url", "jdbc:mariadb://127.0.0.1:3306/test");

	static Properties login()
	{
		Properties prop = new Properties();
		prop.setProperty("user", System.getProperty("mariadb.user", "root"));
		prop.setProperty("password", System.getProperty("mariadb.password", ""));
		return prop;
	}

	@Test
	void directConnectionRunsQuery() throws Exception
	{
		DBConnection conn = new DirectJDBCConnection("org.mariadb.jdbc.Driver", URL, login(), 5).getConnection();
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT 6*7, DATABASE()"))
		{
			assertTrue(rs.next());
			assertEquals(42, rs.getInt(1));
			// DATABASE() returns test, the database named in the URL.
			assertEquals("test", rs.getString(2));
		}
		conn.close();
		assertTrue(conn.isClosed());
	}

	@Test
	void serverThatNeverAnswersFailsWithinLoginTimeout() throws Exception
	{
		// Port 0 picks a free port. The acceptor takes one connection and never writes, so the
		// driver waits for a handshake that never comes.
		try (ServerSocket silent = new ServerSocket(0))
		{
			List<Socket> accepted = new ArrayList<>();
			Thread acceptor = new Thread(() -> {
				try
				{
					accepted.add(silent.accept());
				}
				catch (Exception e)
				{
					// closed
				}
			});
			acceptor.start();
			long start = System.currentTimeMillis();
			// This constructor takes no driver class, unlike the one above.
			assertThrows(Exception.class, () -> new DirectJDBCConnection("jdbc:mariadb://127.0.0.1:" + silent.getLocalPort() + "/test", login(), 1).getConnection());
			// The failure must arrive within five seconds, not hang.
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
	}

	@Test
	void socksConnectionMarksHostUntilClosed() throws Exception
	{
		SocksJDBCConnection socks = new SocksJDBCConnection("127.0.0.1", URL, login(), 5);
		assertTrue(SocksProxyAPI.canUseSocksProxyForHost("127.0.0.1"));
		assertFalse(SocksProxyAPI.canUseSocksProxyForHost("127.0.0.2"));
		// a thread started now shares the marks, as the connecting thread does
		boolean[] seen = new boolean[1];
		// A thread started after the mark sees it too.
		Thread child = new Thread(() -> seen[0] = SocksProxyAPI.canUseSocksProxyForHost("127.0.0.1"));
		child.start();
		child.join();
		assertTrue(seen[0]);
		DBConnection conn = socks.getConnection();
		assertFalse(conn.isClosed());
		conn.close();
		// Closing the connection clears the mark.
		assertFalse(SocksProxyAPI.canUseSocksProxyForHost("127.0.0.1"));
	}

	/** A driver whose connect fails with an Error, as one whose native part is missing does. */
	static class ErrorDriver implements Driver
	{
		/**
		 * A single shared instance, so assertSame can check that the exact Error becomes the
		 * cause.
		 */
		static final Error FAILURE = new UnsatisfiedLinkError("no native part");

		/**
		 * Throws only for its own URL prefix and returns null for any other URL, so other drivers
		 * are unaffected.
		 */
		public Connection connect(String url, Properties info) { if (acceptsURL(url)) throw FAILURE; return null; }
		public boolean acceptsURL(String url) { return url.startsWith("jdbc:errordriver:"); }
		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
		public int getMajorVersion() { return 1; }
		public int getMinorVersion() { return 0; }
		public boolean jdbcCompliant() { return false; }
		public Logger getParentLogger() { return Logger.getGlobal(); }
	}

	@Test
	void driverErrorReachesCallerAsCause() throws Exception
	{
		Driver driver = new ErrorDriver();
		DriverManager.registerDriver(driver);
		try
		{
			Exception e = assertThrows(Exception.class, () -> new DirectJDBCConnection("jdbc:errordriver:x", login(), 1).getConnection());
			assertSame(ErrorDriver.FAILURE, e.getCause());
		}
		finally
		{
			// Deregistered in finally so the driver does not stay in DriverManager for later
			// tests.
			DriverManager.deregisterDriver(driver);
		}
	}
}

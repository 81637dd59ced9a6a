/*
 * Runs two tests of the connection pool classes against a MariaDB server. The first creates user
 * dualpw with only new-pass and shows that a creator given old-pass is refused. A second creator,
 * built after zcp.secondarypassword.dualpw is set to new-pass, logs in as dualpw. The second test
 * builds a NoCIPDataSource, kills every server session of its user and waits until the data source
 * holds a different ConnectionPool. It then checks that this new pool serves a working connection,
 * and it drops the users and table it made in any case.
 */
package com.zoho.cp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** During a password change the pool logs in with the user's secondary password once the first is refused. */
class DualPasswordConnectionCreatorTest {

	/**
	 * Ends in /test for the root connections; props() cuts the database name off again.
	 */
	static final String MARIA = "jdbc:mariadb://" + System.getProperty("mariadb.host", "127.0.0.1") + ":" + System.getProperty("mariadb.port", "3306") + "/test";

	private static Properties props() {
		Properties p = new Properties();
		p.setProperty("url", MARIA.substring(0, MARIA.lastIndexOf('/') + 1));
		p.setProperty("drivername", "org.mariadb.jdbc.Driver");
		p.setProperty("username", "dualpw");
		p.setProperty("password", "old-pass");
		return p;
	}

	@Test
	void fallsBackToTheSecondaryPassword() throws Exception {
		// The user is created for both host patterns, '%' and 'localhost', so the login succeeds
		// whichever entry the server matches for the client.
		try (Connection c = DriverManager.getConnection(MARIA, "root", ""); Statement s = c.createStatement()) {
			s.execute("drop user if exists 'dualpw'@'%'");
			s.execute("drop user if exists 'dualpw'@'localhost'");
			// The server knows only new-pass, while props() logs in with old-pass, so the primary
			// password is always refused.
			s.execute("create user 'dualpw'@'%' identified by 'new-pass'");
			s.execute("create user 'dualpw'@'localhost' identified by 'new-pass'");
		}
		DualPasswordConnectionCreator plain = new DualPasswordConnectionCreator();
		plain.initialize(props());
		// With no secondary password set, the refusal reaches the caller as an SQLException.
		assertThrows(SQLException.class, plain::createConnection);

		// The property key is zcp.secondarypassword. followed by the user name. A new creator is
		// made after the property is set.
		System.setProperty("zcp.secondarypassword.dualpw", "new-pass");
		try {
			DualPasswordConnectionCreator dual = new DualPasswordConnectionCreator();
			dual.initialize(props());
			try (Connection c = dual.createConnection(); Statement s = c.createStatement(); java.sql.ResultSet rs = s.executeQuery("select current_user()")) {
				rs.next();
				// current_user() returns user@host, for example "dualpw@%", and the split keeps
				// only "dualpw".
				assertEquals("dualpw", rs.getString(1).split("@")[0]);
			}
		} finally {
			System.clearProperty("zcp.secondarypassword.dualpw");
		}
	}

	/** Without a cluster IP the pool follows the writable node: once the monitor has built a new pool, connections come from it. */
	@Test
	void noClusterIpDataSourceServesFromTheNewPoolAfterAFailover() throws Exception {
		String host = System.getProperty("mariadb.host", "127.0.0.1");
		try (Connection c = DriverManager.getConnection(MARIA, "root", ""); Statement s = c.createStatement()) {
			s.execute("drop user if exists 'nocip'@'%'");
			s.execute("drop user if exists 'nocip'@'localhost'");
			// nocip has no password, which matches the empty password entry in the properties
			// below.
			s.execute("create user 'nocip'@'%'");
			s.execute("create user 'nocip'@'localhost'");
			// Adds a single NodeState row with STATE 1 and a heartbeat one hour in the future, and
			// lets nocip read it.
			s.execute("create table if not exists mysql.NodeState (STATE int, HEARTBEAT bigint)");
			s.execute("insert into mysql.NodeState values (1, unix_timestamp() + 3600)");
			s.execute("grant select on mysql.NodeState to 'nocip'@'%'");
			s.execute("grant select on mysql.NodeState to 'nocip'@'localhost'");
		}
		try {
			Properties p = new Properties();
			// host and chainips both name the single test server, so the writable node it finds
			// again is that same server.
			p.setProperty("url", MARIA.substring(0, MARIA.lastIndexOf('/') + 1) + "?permitMysqlScheme");
			p.setProperty("host", host);
			p.setProperty("chainips", host);
			p.setProperty("drivername", "org.mariadb.jdbc.Driver");
			p.setProperty("username", "nocip");
			NoCIPDataSource ds = new NoCIPDataSource(p);
			// The first pool is kept so that its replacement can be detected by identity.
			ConnectionPool first = ds.connPool;
			// the monitor's connection to the master is lost, so it looks for the writable node again
			try (Connection c = DriverManager.getConnection(MARIA, "root", ""); Statement s = c.createStatement()) {
				List<Long> ids = new ArrayList<>();
				// Every session of nocip is killed, both the pool's connections and the monitor's
				// own.
				try (ResultSet rs = s.executeQuery("select ID from information_schema.PROCESSLIST where USER = 'nocip'")) {
					while (rs.next()) {
						ids.add(rs.getLong(1));
					}
				}
				for (Long id : ids) {
					s.execute("kill " + id);
				}
			}
			// Polls every 100 ms, at most 300 times (about 30 s), until connPool refers to another
			// object.
			for (int i = 0; i < 300 && ds.connPool == first; i++) {
				Thread.sleep(100);
			}
			assertNotSame(first, ds.connPool);
			Thread.sleep(500);
			// select 7 shows that a connection from the new pool works end to end.
			try (Connection c = ds.getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select 7")) {
				rs.next();
				assertEquals(7, rs.getInt(1));
			}
		} finally {
			// Runs even when the test fails, so the next run can create the table and users again.
			try (Connection c = DriverManager.getConnection(MARIA, "root", ""); Statement s = c.createStatement()) {
				s.execute("drop table if exists mysql.NodeState");
				s.execute("drop user if exists 'nocip'@'%'");
				s.execute("drop user if exists 'nocip'@'localhost'");
			}
		}
	}
}

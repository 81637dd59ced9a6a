package com.zoho.cp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** During a password change the pool logs in with the user's secondary password once the first is refused. */
class DualPasswordConnectionCreatorTest {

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
		try (Connection c = DriverManager.getConnection(MARIA, "root", ""); Statement s = c.createStatement()) {
			s.execute("drop user if exists 'dualpw'@'%'");
			s.execute("drop user if exists 'dualpw'@'localhost'");
			s.execute("create user 'dualpw'@'%' identified by 'new-pass'");
			s.execute("create user 'dualpw'@'localhost' identified by 'new-pass'");
		}
		DualPasswordConnectionCreator plain = new DualPasswordConnectionCreator();
		plain.initialize(props());
		assertThrows(SQLException.class, plain::createConnection);

		System.setProperty("zcp.secondarypassword.dualpw", "new-pass");
		try {
			DualPasswordConnectionCreator dual = new DualPasswordConnectionCreator();
			dual.initialize(props());
			try (Connection c = dual.createConnection(); Statement s = c.createStatement(); java.sql.ResultSet rs = s.executeQuery("select current_user()")) {
				rs.next();
				assertEquals("dualpw", rs.getString(1).split("@")[0]);
			}
		} finally {
			System.clearProperty("zcp.secondarypassword.dualpw");
		}
	}
}

/*
 * Stand-in for the connection pool's ConnectionCreator (com.zoho.cp), which can't be had.
 */
package com.zoho.cp;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/** Opens JDBC connections from the properties url, username, password (and drivername). */
public class ConnectionCreator implements ConnectionFactory {

	protected Properties props = new Properties();
	protected String url;

	@Override
	public void initialize(Properties props) throws Exception {
		this.props = props;
		this.url = props.getProperty("url");
		String driver = props.getProperty("drivername");
		if (driver != null) {
			Class.forName(driver);
		}
	}

	protected Properties connectionProperties() {
		Properties p = new Properties();
		String user = props.getProperty("username", props.getProperty("user"));
		if (user != null) {
			p.setProperty("user", user);
		}
		String password = props.getProperty("password");
		if (password != null) {
			p.setProperty("password", password);
		}
		return p;
	}

	/** A refused login is tried again with the user's secondary password, where one is set. */
	@Override
	public Connection createConnection() throws SQLException {
		Properties p = connectionProperties();
		try {
			return DriverManager.getConnection(url, p);
		} catch (SQLException e) {
			String secondary = props.getProperty("zcp.secondarypassword." + p.getProperty("user"));
			if (secondary == null || secondary.equals(p.getProperty("password"))) {
				throw e;
			}
			p.setProperty("password", secondary);
			return DriverManager.getConnection(url, p);
		}
	}

	@Override
	public Connection createConnectionWithTimeout(int timeoutSeconds) throws SQLException {
		int old = DriverManager.getLoginTimeout();
		DriverManager.setLoginTimeout(timeoutSeconds);
		try {
			return createConnection();
		} finally {
			DriverManager.setLoginTimeout(old);
		}
	}

	@Override
	public long fetchServerId(Connection conn) throws SQLException {
		if (!isMysql()) {
			return -1;
		}
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT @@server_id")) {
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	@Override
	public boolean isMysql() {
		return url == null || url.startsWith("jdbc:mysql") || url.startsWith("jdbc:mariadb");
	}
}

/*
 * Stand-in for the connection pool's ConnectionFactory (com.zoho.cp), which can't be had.
 */
package com.zoho.cp;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/** Opens physical connections for a pool. */
public interface ConnectionFactory {

	void initialize(Properties props) throws Exception;

	Connection createConnection() throws SQLException;

	Connection createConnectionWithTimeout(int timeoutSeconds) throws SQLException;

	long fetchServerId(Connection conn) throws SQLException;

	boolean isMysql();
}

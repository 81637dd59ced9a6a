/*
 * Stand-in for the app framework's DBAdapter (com.adventnet.db.adapter), which can't be had.
 */
package com.adventnet.db.adapter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/** One database kind: its SQL generator and connection settings. */
public interface DBAdapter {

	void initialize(Properties props);

	SQLGenerator getSQLGenerator();

	void setSQLGenerator(SQLGenerator generator);

	/** "mysql" or "postgres". */
	String getDBType();

	String getDBName(Connection conn) throws SQLException;

	/** Makes the connection use the given database (schema). */
	void connectTo(Connection conn, String dbName) throws SQLException;
}

/*
 * Stand-in for the app framework's PostgresDBAdapter (com.adventnet.db.adapter.postgres), which can't be had.
 */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class PostgresDBAdapter implements DBAdapter {

	private SQLGenerator generator = new PostgresSQLGenerator();

	@Override
	public void initialize(Properties props) {
	}

	@Override
	public SQLGenerator getSQLGenerator() {
		return generator;
	}

	@Override
	public void setSQLGenerator(SQLGenerator generator) {
		this.generator = generator;
	}

	@Override
	public String getDBType() {
		return "postgres";
	}

	@Override
	public String getDBName(Connection conn) throws SQLException {
		return conn.getSchema();
	}

	@Override
	public void connectTo(Connection conn, String dbName) throws SQLException {
		try (Statement st = conn.createStatement()) {
			st.execute("SET search_path TO " + dbName);
		}
	}
}

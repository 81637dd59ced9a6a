/*
 * Stand-in for the app framework's MysqlDBAdapter (com.adventnet.db.adapter.mysql), which can't be had.
 */
package com.adventnet.db.adapter.mysql;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class MysqlDBAdapter implements DBAdapter {

	private SQLGenerator generator = new MysqlSQLGenerator();
	private Properties props = new Properties();

	@Override
	public void initialize(Properties props) {
		this.props = props;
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
		return "mysql";
	}

	@Override
	public String getDBName(Connection conn) throws SQLException {
		return conn.getCatalog();
	}

	@Override
	public void connectTo(Connection conn, String dbName) throws SQLException {
		conn.setCatalog(dbName);
	}
}

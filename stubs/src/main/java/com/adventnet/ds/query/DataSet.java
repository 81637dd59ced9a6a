/*
 * Stand-in for the app framework's DataSet (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** A cursor over the result of a query; closing it closes the statement (not the connection). */
public class DataSet implements AutoCloseable {

	private final Statement statement;
	private final ResultSet resultSet;

	private final String tableName;

	public DataSet(Statement statement, ResultSet resultSet) {
		this(statement, resultSet, null);
	}

	public DataSet(Statement statement, ResultSet resultSet, String tableName) {
		this.statement = statement;
		this.resultSet = resultSet;
		this.tableName = tableName;
	}

	/** The first table of the query, or null. */
	public String getTableName() {
		return tableName;
	}

	public boolean next() throws SQLException {
		return resultSet.next();
	}

	public Object getValue(String columnAlias) throws SQLException {
		return resultSet.getObject(columnAlias);
	}

	public Object getValue(int index) throws SQLException {
		return resultSet.getObject(index);
	}

	public int getColumnCount() throws SQLException {
		return resultSet.getMetaData().getColumnCount();
	}

	public String getColumnName(int index) throws SQLException {
		return resultSet.getMetaData().getColumnLabel(index);
	}

	@Override
	public void close() {
		try {
			statement.close();
		} catch (SQLException e) {
			// already closed
		}
	}
}

/*
 * Store connection contract: list databases and tables, run a query on one table, count its rows,
 * close; database listing throws unless an implementation overrides it.
 */
package com.zoho.analytics.db.nonjdbc;

import java.util.List;

public interface ZNoSqlConnection {
	default public List<String> getDatabaseList() {
		throw new UnsupportedOperationException("GetDatabase operation is not supported");
	}

	public List<String> getTablesList(String database);

	public ZNoSqlResultSet executeQuery(String database, String table, ZNoSqlQuery query);

	public Long getRowCount(String database, String table);

	public void close();
}

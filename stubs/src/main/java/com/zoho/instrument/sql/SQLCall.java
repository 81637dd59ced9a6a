/*
 * Stand-in for the monitoring agent's SQLCall (com.zoho.instrument.sql), which can't be had: it keeps the figures in memory
 * and logs them instead of sending them to a monitoring server.
 */
package com.zoho.instrument.sql;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** One SQL statement run: what, where, for whom, how long, rows and error. */
public class SQLCall {

	private static final Logger LOGGER = Logger.getLogger(SQLCall.class.getName());

	private final long connectionId;
	private final String sql;
	private final String host;
	private final Long userId;
	private final String name;
	private long start;
	private long entry;
	private long rows;

	protected SQLCall(long connectionId, String sql, String host, Long userId, String name) {
		this.connectionId = connectionId;
		this.sql = sql;
		this.host = host;
		this.userId = userId;
		this.name = name;
	}

	public static SQLCall newInstance(long connectionId, String sql, String host, Long userId, String name) {
		return new SQLCall(connectionId, sql, host, userId, name);
	}

	public void start() {
		start = System.nanoTime();
	}

	public void setMethodEntry() {
		entry = System.nanoTime();
	}

	public void setMethodExit() {
		entry = System.nanoTime() - entry;
	}

	public void setRowsUpdated(long rows) {
		this.rows = rows;
	}

	public void complete() {
		complete(null);
	}

	public void complete(SQLException error) {
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.log(Level.FINER, "{0} on {1} (conn {2}, user {3}): {4} rows in {5} us{6}", new Object[] { name, host, connectionId, userId, rows, (System.nanoTime() - start) / 1000, error == null ? "" : " failed: " + error.getMessage() });
		}
	}

	public String getSql() {
		return sql;
	}
}

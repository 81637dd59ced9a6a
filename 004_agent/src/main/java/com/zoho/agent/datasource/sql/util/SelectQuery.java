/*
 * Runs a SELECT on a given Statement, either inline or on a worker thread bounded by a timeout.
 * The worker stores the result set or the SQLException, then marks itself done and notifies while
 * holding the instance lock; the caller waits on that same lock. When the caller gives up, it
 * marks the instance abandoned under the lock and cancels the statement. A worker that finishes
 * later then closes the result set that nobody will read.
 */
package com.zoho.agent.datasource.sql.util;

import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.exception.ZRAgentException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SelectQuery implements Runnable, LocalDatabaseErrorCodes {

	private boolean isSelectQueryExecuted = false;

	private String query = null;

	private SQLException sqlEx = null;

	private ResultSet rs = null;

	private Statement stmt = null;

	/**
	 * isDone and isAbandoned are read and written only while holding this instance's monitor,
	 * which orders the handoff between worker and caller.
	 */
	private boolean isDone = false;

	private boolean isAbandoned = false;

	private SelectQuery(String query, Statement stmt) {

		this.query = query;
		this.stmt = stmt;
	}

	public void executeQuery() {

		try {

			this.rs = this.stmt.executeQuery(this.query);
			this.isSelectQueryExecuted = true;
		} catch (SQLException sqlEx) {

			this.isSelectQueryExecuted = false;
			this.sqlEx = sqlEx;
		}
	}

	@Override
	public void run() {

		try {

			executeQuery();
		} finally {

			synchronized(this) {

				this.isDone = true;
				// The caller sets isAbandoned under this same lock, so exactly one side owns a
				// late result: the caller if it saw isDone in time, otherwise this thread, which
				// closes it.
				if(this.isAbandoned && this.rs != null) {

					try {

						this.rs.close();
					} catch (SQLException closeEx) {

						// The caller has already reported a timeout, so nothing reads this result.
					}
				}
				notify();
			}
		}
	}

	public ResultSet getResultSet() {

		return this.rs;
	}

	public SQLException getSqlException() {

		return sqlEx;
	}

	public boolean isSelectQueryExecuted() {

		return this.isSelectQueryExecuted;
	}

	public static ResultSet executeQuery(Statement stmt, String query, long queryTimeOut) throws Exception {

		SelectQuery sr = new SelectQuery(query, stmt);

		if(queryTimeOut <= 0) {

			// With no timeout, the query runs on the calling thread.
			sr.executeQuery();

			// The failure is wrapped with the driver's message as its argument and the
			// SQLException as its cause.
			if(sr.getSqlException() != null) {

				throw new ZRAgentException(SELECT_QUERY_EXECUTE_ERROR, new Object[] {sr.getSqlException().getMessage()}, sr.getSqlException());
			}
			return sr.getResultSet();
		} else {

			Thread selQuery = null;
			boolean timedOut = false;
			synchronized(sr) {

				selQuery = new Thread(sr);
				selQuery.start();

				// Waiting against a fixed deadline means an early wakeup only waits for the time
				// left: with a 5000 ms timeout and a wakeup after 2000 ms, the next wait is about
				// 3000 ms.
				long deadline = System.currentTimeMillis() + queryTimeOut;
				long remaining = queryTimeOut;
				while(!sr.isDone && remaining > 0) {

					sr.wait(remaining);
					remaining = deadline - System.currentTimeMillis();
				}
				// Set inside the lock so that the worker's later check of isAbandoned sees it.
				timedOut = !sr.isDone;
				sr.isAbandoned = timedOut;
			}

			if(timedOut || !sr.isSelectQueryExecuted()) {

				if(timedOut) {

					// The query may still be running on the worker thread; cancel asks the driver
					// to stop it before the timeout error is thrown.
					stmt.cancel();
					throw new ZRAgentException(SELECT_QUERY_TIMEOUT_ERROR, null, null);
				} else {

					throw new ZRAgentException(SELECT_QUERY_EXECUTE_ERROR, new Object[] {sr.getSqlException().getMessage()}, sr.getSqlException());
				}
			} else {

				return sr.getResultSet();
			}
		}
	}
}

package com.zoho.agent.datasource.sql.util;

import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.exception.ZRAgentException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs a query on its own thread so the caller can stop waiting after a timeout.
 */
public class SelectQuery implements Runnable, LocalDatabaseErrorCodes {

	private boolean isSelectQueryExecuted = false;

	private String query = null;

	private SQLException sqlEx = null;

	private ResultSet rs = null;

	private Statement stmt = null;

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

			// With no timeout, a SQLException is stored rather than thrown, so this returns null.
			sr.executeQuery();

			return sr.getResultSet();
		} else {

			Thread selQuery = null;
			// Starting the thread inside the lock keeps its notify from running before wait
			// begins.
			synchronized(sr) {

				selQuery = new Thread(sr);
				selQuery.start();

				sr.wait(queryTimeOut);
			}

			if(!sr.isSelectQueryExecuted()) {

				if(sr.getSqlException() == null) {

					// Asks the driver to stop the still-running statement before the timeout is
					// reported.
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

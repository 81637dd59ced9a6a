/*
 * Opens a JDBC connection on its own thread and stores either the connection or the failure for
 * the waiting caller to read.
 */
package com.zoho.analytics.db.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

class GetDBConnection implements Runnable {

	Connection conn;
	String connUrl;
	Properties prop;
	Exception exp;

	GetDBConnection(String connUrl, Properties prop) {
		this.connUrl = connUrl;
		this.prop = prop;
	}

	@Override
	public void run() {
		try {
			conn = DriverManager.getConnection(connUrl, prop);
		} catch (Exception e) {
			exp = e;
		} catch (Error e) {
			// Errors are wrapped so the caller reads a single Exception field.
			exp = new Exception(e);
		} finally {
			// Notifying in finally wakes the waiter after both success and failure.
			synchronized (this) {
				notify();
			}
		}
	}

	public Connection getConnection() {
		return conn;
	}

	public Exception getException() {
		return exp;
	}
}

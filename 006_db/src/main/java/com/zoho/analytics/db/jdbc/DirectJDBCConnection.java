/*
 * Opens the wrapped connection through DriverManager on a separate thread and waits a bounded time
 * for it. getConnection returns this wrapper, or throws the stored failure or a timeout error.
 */
package com.zoho.analytics.db.jdbc;

import com.zoho.analytics.db.error.ZDBConnectorError;
import com.zoho.analytics.db.error.ZDBConnectorException;

import java.sql.DriverManager;
import java.util.Properties;

public class DirectJDBCConnection extends DBConnection {

	private final String connUrl;
	private final Properties connProp;
	private final int loginTimeOut;
	private String className;

	public DirectJDBCConnection(String connUrl, Properties connProp, int loginTimeOut) {
		super();
		this.connUrl = connUrl;
		this.connProp = connProp;
		this.loginTimeOut = loginTimeOut;
	}

	public DirectJDBCConnection(String className, String connUrl, Properties connProp, int loginTimeOut) {
		this(connUrl, connProp, loginTimeOut);
		this.className  = className;
	}

	public DBConnection getConnection() throws Exception {
		// A null or empty class name skips explicit driver loading.
		if (className != null && !className.isEmpty()) {
			Class.forName(className);
		}
		GetDBConnection connMan = new GetDBConnection(connUrl, connProp);
		DriverManager.setLoginTimeout(loginTimeOut);
		// Holding the lock before starting the thread means its notify cannot run until wait has
		// released the lock.
		synchronized (connMan) {
			Thread connThread = new Thread(connMan);
			connThread.start();
			// The login timeout is in seconds while wait takes milliseconds, so 30 gives a 40000
			// ms wait.
			connMan.wait((loginTimeOut + 10) * 1000);
		}
		dbConn = connMan.getConnection();
		if (dbConn != null) {
			return this;
		} else {
			Exception e = connMan.getException();
			if (e != null) {
				throw e;
			} else {
				// No connection and no stored failure means the thread had not finished when the
				// wait ended.
				throw new ZDBConnectorException(ZDBConnectorError.CONNECTION_TIMED_OUT, null, null);
			}
		}
	}
}

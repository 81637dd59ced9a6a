package com.zoho.tap.database.dbconnection;

import com.zoho.config.DPIOUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens a connection for a caller that waits on this instance's monitor. The connection or
 * exception is read once the run completes.
 */
public class GetConnection implements Runnable {
	Connection conn;
	String connUrl;
	Properties prop;
	Exception exp;
	boolean isRunnableExecuted = false;
	private static final Logger LOGGER = Logger.getLogger(GetConnection.class.getName());

	GetConnection(String connUrl, Properties prop) {
		this.connUrl = connUrl;
		this.prop = prop;

	}

	@Override
	public void run() {
		try {
			// Only property names are logged, values may hold credentials
			LOGGER.log(Level.INFO, "Connecting to JDBC URL: {0}\nwith properties: {1}",
					new Object[]{connUrl, prop.keySet()});
			DPIOUtil.logError("Connecting to JDBC URL: " + connUrl + "\nwith properties: " + prop.keySet());
			conn = DriverManager.getConnection(connUrl, prop);
		} catch (Exception e) {
			exp = e;
		} catch (Error e) {
			exp = new Exception(e);
		} finally {
			// The notify is in finally so the waiting caller wakes on failure as well as on
			// success. The flag is set under the same lock first, so the woken caller sees it.
			synchronized (this) {
				isRunnableExecuted = true;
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

/*
 * Extends SSHTunneledConnection with cancellation done on the server. After the superclass
 * constructor, it reads the backend process id of dbConn with pg_backend_pid and keeps it in
 * connid. cancelStatement and killConnection open a second connection through getDBConnection and
 * call pg_cancel_backend or pg_terminate_backend with that id, so they can act while dbConn itself
 * is busy.
 */
package com.zoho.tap.database.dbconnection;

import com.zoho.exception.TapError;
import com.zoho.exception.TapException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RedShiftSSHTunneledConnection extends SSHTunneledConnection {
	/**
	 * Backend process id of dbConn as text; null until getConnectionID succeeds.
	 */
	String connid;
	private static final Logger LOGGER = Logger.getLogger(RedShiftSSHTunneledConnection.class.getName());

	public RedShiftSSHTunneledConnection(JSONObject config) throws Exception {
		super(config);
		// If the id query fails, the connection is closed before the error propagates, so a failed
		// construction does not leave it open.
		try {
			getConnectionID();
		} catch (Exception e) {
			closeConnection();
			throw e;
		}
	}

	@Override
	protected void closeConnection() {
		// When reached through close(), dbConn.close has already run once; closing an already
		// closed JDBC connection has no effect.
		if (dbConn != null) {
			try {
				dbConn.close();
			} catch (SQLException e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while closing Redshift sshtunnel: ", e);
			}
		}
		super.closeConnection();
	}

	private void getConnectionID() throws Exception {
		Statement st = null;
		ResultSet rs = null;
		try {
			st = dbConn.createStatement();
			rs = st.executeQuery("select pg_backend_pid();");
			if (rs.next()) {
				connid = rs.getString(1);
				return;
			}
			// A query that returns no row is reported as a tunnel failure.
			throw new TapException(TapError.INTERNAL_SSH_TUNNEL_FAIL);
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null)
				rs.close();
			if (st != null)
				st.close();
		}
	}

	@Override
	public void killConnection() {
		Connection killer = null;
		PreparedStatement st = null;
		ResultSet result = null;

		try {
			// If this attempt gets no connection, getDBConnection calls closeConnection, which
			// here also closes dbConn.
			killer = getDBConnection();
			st = killer.prepareStatement("select pg_terminate_backend( ? );");
			st.setString(1, connid);
			LOGGER.log(Level.INFO, "Invoking Query to Kill connection");
			result = st.executeQuery();
			LOGGER.log(Level.INFO, "Kill connection query invoked");

		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception occurred while Killing connection using query.", e);
			// Falls back to the superclass's killConnection when the query route fails.
			super.killConnection();
		} finally {
			try {
				if (result != null)
					result.close();
				if (st != null)
					st.close();
				if (killer != null)
					killer.close();
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception occurred while close resources associate with kill query", e);
			}
		}
	}

	@Override
	public void cancelStatement() {
		Connection killer = null;
		PreparedStatement st = null;
		try {
			killer = getDBConnection();
			st = killer.prepareStatement("select pg_cancel_backend( ? );");
			st.setString(1, connid);
			st.executeUpdate();
		} catch (Exception ignored) {
			return;
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {
					LOGGER.log(Level.SEVERE, "Statement close failed", e);
				}
			}
			if (killer != null) {
				try {
					killer.close();
				} catch (SQLException e) {
					LOGGER.log(Level.SEVERE, "Connection close failed", e);
				}
			}
		}
		LOGGER.log(Level.INFO, "Cancelling statement via another connection");
		// A successful cancel is always followed by terminating the backend, so the whole
		// connection ends, not just the statement.
		killConnection();
		LOGGER.log(Level.INFO, "Canceled statement via another connection");
	}

	@Override
	public boolean cancelStatementImplented() {
		return true;
	}
}

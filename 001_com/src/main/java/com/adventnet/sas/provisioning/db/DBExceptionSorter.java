/*
 * Decides whether a SQLException means the database connection is lost and, if so, starts failover
 * through DBFailoverManager. Each exception given to isExceptionFatal is first audited, unless its
 * error code is on the ignore list or its message holds a sensitive keyword. It is then
 * classified: PostgreSQL threads by SQL state and message, other threads by MySQL-style message
 * text. Two static ThreadLocals shared with DBFailoverManager mark the failover thread and a
 * thread already auditing, so neither re-enters its own work.
 */
package com.adventnet.sas.provisioning.db;

import com.adventnet.sas.cache.ROPersistenceThreadLocal;
import com.adventnet.sas.ds.SASInitializer;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.Configuration;
import com.zoho.cp.ExceptionSorter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBExceptionSorter implements ExceptionSorter {

	private static final Logger LOGGER = Logger.getLogger(DBExceptionSorter.class.getName());

	/**
	 * Set by the failover thread to its own runnable, so fatal errors raised while it retries
	 * return true without starting another failover.
	 */
	public static ThreadLocal failoverThread = new ThreadLocal();

	/**
	 * Non-null while DBFailoverManager.audit runs on this thread, which blocks nested audits from
	 * errors raised by the audit write.
	 */
	public static ThreadLocal auditThread = new ThreadLocal();

	public boolean isPostgresDBThread = false;

	public boolean isExceptionFatal(SQLException sQLException) {
		String sqlMessage = sQLException.getMessage();
		LOGGER.log(Level.FINER, "SQL message {0} ", sqlMessage);
		LOGGER.log(Level.FINER, "SQL error code {0} ", new Integer(sQLException.getErrorCode()));
		LOGGER.log(Level.FINER, "SQL error code {0} ", sQLException.getSQLState());
		audit(sQLException);
		boolean isFatal = isFatal(sQLException);

		if (isFatal) {
			LOGGER.info("Fatal Err : " + sqlMessage);
			// The failover thread's own fatal errors stop here, so retry attempts never trigger a
			// second failover.
			if (failoverThread.get() != null) {
				LOGGER.log(Level.INFO, "Failover thread is comming in the exception sorter. So it should be returned ", Thread.currentThread());
				return true;
			}

			try {
				// Runs on the calling thread and blocks until the failover thread finishes. It
				// returns at once if another failover already holds the lock.
				DBFailoverManager.handleFailover();
			} catch (Exception ex) {
				LOGGER.log(Level.INFO, "Exception occured while handling failover ", ex);
			}

		}

		return isFatal;
	}

	private static void audit(SQLException exception) {
		try {
			if (checkIfAudit(exception)) {
				if (!Configuration.isAppReadOnly) {
					StringWriter sw = new StringWriter();
					PrintWriter writer = new PrintWriter(sw);
					exception.printStackTrace(writer);
					writer.flush();
					writer.close();
					String desc = sw.toString();
					DBFailoverManager.audit(desc, "EXCEPTION");
				}
			}
		} catch (Exception excp) {
			LOGGER.log(Level.INFO, "Exception occured while auditing.", excp);
		}
	}

	private static boolean checkIfAudit(SQLException excpetion) throws Exception {
		int errCode = excpetion.getErrorCode();
		List errorsToIgnore = SASInitializer.getMysqlErrorsToIgnore();
		// An error code of 1234, for example, is compared as the string "1234" with the ignore
		// list entries.
		if (errorsToIgnore.contains(errCode + "") || containsSensitiveInfo(excpetion)) {
			return false;
		}
		return true;
	}

	private static boolean containsSensitiveInfo(SQLException excpetion) {
		List<String> sensitiveKeywords = Arrays.asList(new String[] { "pgp_sym_encrypt", "pgp_sym_decrypt", "aes_encrypt", "aes_decrypt", "password", "secret", "token", "auth" });
		String message = excpetion.getMessage();

		for (String keyword : sensitiveKeywords) {
			// Matching is on the lower-cased message, so "Invalid Password" hits the keyword
			// "password" and is not audited.
			if (!message.toLowerCase().contains(keyword)) {
				continue;
			}
			LOGGER.log(Level.INFO, "Exception contains sensitive info so, ignoring");
			return true;
		}

		return false;
	}

	public boolean isFatal(SQLException sqlException) {
		String sqlMessage = sqlException.getMessage();
		// Reset on each call, so a failed lookup below leaves the non-PostgreSQL message checks in
		// effect.
		this.isPostgresDBThread = false;
		try {
			this.isPostgresDBThread = SASThreadLocal.isPostgresDBThread();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "SASDataSource.isPostgresDBThread throws Exception : ", e);
		}

		// PostgreSQL threads are judged by the listed SQL states or the driver's closed-connection
		// and I/O messages; all other threads only by message text.
		if (this.isPostgresDBThread) {
			String sqlState = sqlException.getSQLState();
			if (sqlState.equals("08006") || sqlState.equals("57P02") || sqlState.equals("08003") || sqlState.equals("08006") || sqlState.equals("08001") || sqlState.equals("08004") || sqlState.equals("25P03") || sqlMessage.indexOf("connection has been closed") > -1 || sqlMessage.indexOf("An I/O error occured while sending to the backend") > -1 || sqlMessage.indexOf("An I/O error occurred while sending to the backend") > -1) {
				return true;
			}
		} else if (sqlMessage.indexOf("Communication link failure") > -1 || sqlMessage.indexOf("closed connection") > -1
				|| sqlMessage.indexOf("Server shutdown in progress") > -1 || sqlMessage.indexOf("Communications link failure") > -1 || sqlMessage.indexOf("connection closed") > -1
				|| sqlMessage.indexOf("ResultSet is from UPDATE. No Data.") > -1 || sqlMessage.indexOf("Connection was unexpectedly lost") > -1) {
			return true;
		}
		return false;
	}

	public void checkAndSetFatality(SQLException sqlException) {
		boolean isFatal = isFatal(sqlException);
		// The fatality flag is recorded only for read-only persistence requests; for any other
		// request the result is dropped.
		if (ROPersistenceThreadLocal.isPersistenceRequestReadOnly()) {
			ROPersistenceThreadLocal.setFatalException(isFatal);
		}
	}
}

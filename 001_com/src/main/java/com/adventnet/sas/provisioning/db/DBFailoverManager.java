/*
 * Handles a lost database connection by running a reconnect loop on a separate thread and auditing
 * the loss and its outcome. handleFailover takes the data source plug-in's lock without waiting.
 * Callers that miss the lock return at once, while the one holding it waits for the retry thread
 * to finish. The retry thread marks itself in DBExceptionSorter.failoverThread, and audit uses
 * DBExceptionSorter.auditThread as a per-thread guard against recursive audits.
 */
package com.adventnet.sas.provisioning.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sas.audit.AuditLocal;
import com.adventnet.sas.ds.DataSourceHandler;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.zoho.cp.ClusterDSPlugin;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBFailoverManager {
	private static final Logger LOGGER = Logger.getLogger(DBFailoverManager.class.getName());

	public static void handleFailover() throws RemoteException, Exception {
		Long dbClusterId = SASThreadLocal.getDBMasterId();
		
		ClusterDSPlugin dsPlugIn = (ClusterDSPlugin) DataSourceHandler.getDataSourcePlugIn();
		ReentrantLock lock = dsPlugIn.getLock();
		// tryLock does not wait, so a thread that misses the lock returns without waiting for the
		// running failover.
		boolean lock_acquired = lock.tryLock();
		if(!lock_acquired)
		{
			return;
		}
		try{
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				DBExceptionSorter.failoverThread.set(this);
				audit("CONNECTION_LOST", "CONNECTION_LOST");
				LOGGER.log(Level.INFO,"retry getting called .... "+dbClusterId);
				// Up to 20 attempts with a 3000 ms sleep before each, so a database that never
				// answers holds the caller for at least about a minute.
				boolean reConnected = retry(20, 3000);
				String result = (reConnected) ? "RECONNECTION_OK" : "RECONNECTION_FAIL";
				audit(result, result);
				LOGGER.log(Level.INFO, "Reconnection status is {0} ", reConnected);
			}
		};
		
		Thread thread = new Thread(runnable, "DB-Failover-Thread");
		thread.start();
		// Joining keeps the lock held until retrying ends, so at most one failover runs under this
		// plug-in's lock.
		thread.join();		
		}finally{
			lock.unlock();
		}
		LOGGER.fine("Handle failover call finished");
	}

	static void audit(String desc, String operation) {
		if(DBExceptionSorter.auditThread.get() != null){
			LOGGER.info("DB audit failures will not be audited.");
			return;
		}
		
		try {
			DBExceptionSorter.auditThread.set(Boolean.TRUE);
			Long userID = SASThreadLocal.getUserId();
			AuditLocal audit = APIFactory.getAuditLocal();
			String name = SASThreadLocal.getSchemaName();
			// Failures here are logged, not thrown, and the finally block clears the guard so
			// later audits on this thread can proceed.
			audit.appAudit(desc, "DB", "SQLException", userID, name);

		} catch (Exception excp) {
			LOGGER.log(Level.INFO, "", excp);
		} finally {
			DBExceptionSorter.auditThread.set(null);

		}
	}

	private static void flush(Long dbClusterId) throws Exception {
		LOGGER.log(Level.INFO, "Datasource which will be flushed {0} ", new Object[] { dbClusterId });
		DataSourceHandler.flush(dbClusterId);
	}

	private static boolean retry(int noOfTries, long timeInterval) {
		int i = 0;
		LOGGER.log(Level.INFO, "No. of retries {0} and time interval for sleep {1} ", new Object[] { new Integer(noOfTries), new Long(timeInterval) });
		boolean reconnected = false;
		while (i < noOfTries) {
			Connection con = null;
			Statement stmt = null;
			try {
				// The first attempt uses the existing data source; from the second attempt on, the
				// master cluster's data source is flushed before connecting.
				if (i > 0) {
					Long dbClusterId = SASThreadLocal.getDBMasterId();
					flush(dbClusterId);
				}

				Thread.sleep(timeInterval);
				con = RelationalAPI.getInstance().getConnection();
				LOGGER.log(Level.INFO, "connection fetched from relational api {0} ", con);

				stmt = con.createStatement();
				
				// A trivial query proves the connection works end to end; any exception counts as
				// a failed attempt and the loop moves on.
				String sql = "select 'DATABASE READY TO CONNECT';";
				stmt.executeQuery(sql);
				reconnected = true;
				break;
			} catch (Exception ex) {
				 LOGGER.log(Level.FINER, "Retry number {0} failed ", i);
			} finally {
				LOGGER.log(Level.FINER, "Connection {0} ", con);
				DBUtil.safeClose(null, stmt, con);
			}
			i++;
		}
		LOGGER.info("Returning after recconection = "+reconnected);
		return reconnected;
	}
}

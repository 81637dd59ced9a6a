package com.adventnet.sas.util;

import com.adventnet.sas.ds.DataSourceHandler;
import com.adventnet.sas.ds.QueryProvider;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Checks the pool sizes configured per DB cluster against the connections the DB servers allow.
 */
public class DBConnectionUtil {

	private static final Logger LOGGER = Logger.getLogger(DBConnectionUtil.class.getName());

	/**
	 * Audits each cluster whose MAXCONNECTIONS, times the running app servers that each open a
	 * pool of that size, exceeds the DB server's max_connections. Returns whether all fit.
	 */
	public static boolean checkMaxConn() throws Exception {
		int serverMax = Integer.parseInt(DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.DBConnectionUtil.MaxConnections"), 1));
		long appServers = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.util.DBConnectionUtil.RunningAppServerCount"));
		boolean fits = true;
		for (Map.Entry<Long, Integer> entry : DataSourceHandler.getMaxConnectionCountForAllCluster().entrySet()) {
			long needed = entry.getValue() * Math.max(appServers, 1);
			if (needed > serverMax) {
				fits = false;
				String clusterIp = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.DBConnectionUtil.GetClusterIP", entry.getKey()), 1);
				String msg = "Max connections " + entry.getValue() + " of cluster " + clusterIp + " on " + appServers
						+ " app servers exceeds the DB limit " + serverMax;
				LOGGER.warning(msg);
				APIFactory.getAuditLocal().audit(msg, clusterIp);
			}
		}
		return fits;
	}
}

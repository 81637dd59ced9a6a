/*
 * A scheduled job that runs two delete queries in order, the age cut first, so the count cap
 * applies only to what is left. Both row counts are logged.
 */
package com.adventnet.sas.provisioning.monitoring;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.util.DBUtil;
import com.zoho.scheduler.RunnableJob;

import java.util.logging.Logger;

/**
 * Keeps the grid console's user-action log small: drops actions older than three months, then
 * all but the newest 50000.
 */
public class GridUserActionsMonitorTask implements RunnableJob {

	private static final Logger LOGGER = Logger.getLogger(GridUserActionsMonitorTask.class.getName());
	/**
	 * 90 days in milliseconds, 7,776,000,000, counted as three months. The 90L keeps the product
	 * in long, since it is past the int limit of 2,147,483,647.
	 */
	private static final long THREE_MONTHS = 90L * 24 * 60 * 60 * 1000;
	private static final int KEEP = 50000;

	@Override
	public void run(long jobID) throws Exception {
		int old = DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.monitoring.GridUserActionsMonitorTask.DeleteOlderThan", System.currentTimeMillis() - THREE_MONTHS));
		int extra = DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.monitoring.GridUserActionsMonitorTask.DeleteBeyond", KEEP));
		LOGGER.info("Grid user actions flushed: " + old + " older than three months, " + extra + " beyond the newest " + KEEP);
	}
}

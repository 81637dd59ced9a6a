package com.adventnet.sas.provisioning.cluster;

import com.zoho.scheduler.RunnableJob;

import java.util.logging.Logger;

/**
 * Periodic health check of a Redis cluster; the job id is the cluster's id.
 */
public class RedisClusterMonitoringTask implements RunnableJob {

	private static final Logger LOGGER = Logger.getLogger(RedisClusterMonitoringTask.class.getName());

	@Override
	public void run(long jobID) throws Exception {
		boolean healthy = new RedisClusterMonitor(jobID).monitorCluster();
		LOGGER.fine("redis cluster " + jobID + " monitored, healthy: " + healthy);
	}
}

package com.adventnet.sas.provisioning.cluster;

import com.zoho.scheduler.RunnableJob;

import java.util.logging.Logger;

/**
 * Periodic health check of a DB cluster; the job id is the cluster's virtual node id.
 */
public class ClusterMonitoringTask implements RunnableJob {

	private static final Logger LOGGER = Logger.getLogger(ClusterMonitoringTask.class.getName());

	@Override
	public void run(long jobID) throws Exception {
		boolean healthy = new ClusterMonitor(jobID).monitorCluster();
		LOGGER.fine("cluster " + jobID + " monitored, healthy: " + healthy);
	}
}

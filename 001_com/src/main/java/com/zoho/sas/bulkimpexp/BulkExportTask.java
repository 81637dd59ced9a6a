package com.zoho.sas.bulkimpexp;

import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.security.util.SecurityUtil;
import com.zoho.sas.bulkimpexp.cluster.ProcessExport;

/**
 * The bulk export job of a DB cluster (job id: the cluster id), scheduled on BulkExportRepetition:
 * each run hands queued exports of the cluster, in the cluster's own dataspace
 * (sas_cluster_space_<id>, see InstallClusterSpecificMeta), to their handlers (see ProcessExport).
 */
public class BulkExportTask extends ProcessExport {

	@Override
	public void run(long clusterId) throws Exception {
		String clusterSpace = Configuration.SAS_CLUSTER_SPACE + clusterId;
		if (isExportDisabled() || !SecurityUtil.dataSpaceExists(clusterSpace)) {
			return;
		}
		Object tl = SASThreadLocal.setThreadLocalForDomain(clusterSpace);
		try {
			super.run(clusterId);
		} finally {
			SASThreadLocal.setThreadLocal(tl);
		}
	}
}

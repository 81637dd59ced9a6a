package com.adventnet.sas.provisioning.backup;

import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.util.GridUtil;

/**
 * Backup files kept on a backup cluster's nodes.
 */
public class Backup {

	/** Copies a backup file (path under the backup home) from the cluster's master to its slave, with the node-side provisioning command. */
	public static void syncFileInSlave(ClusterDetail detail, String path) throws Exception {
		String command = Configuration.convert("PROV-CMD syncFileInSlave " + detail.slaveIP + " " + GridUtil.encloseInSingleQuotes(path));
		SASSshUtil.execute(detail.masterIP, command, 0);
	}
}

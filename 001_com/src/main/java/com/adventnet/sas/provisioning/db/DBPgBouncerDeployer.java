/*
 * Cluster deployer hooks that provision PgBouncer on one node taken from the cluster or failure
 * details: the master, the slave, the first secondary slave or a replacement node. Each install
 * reads the decrypted root password from Configuration and passes it, with the admin user root, to
 * DBPgBouncerprovisioning for that IP. isResurectable does nothing.
 */
package com.adventnet.sas.provisioning.db;

import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.DBPgBouncerprovisioning;
import com.adventnet.sas.provisioning.cluster.AbstractClusterDeployer;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.provisioning.cluster.FailureDetail;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBPgBouncerDeployer extends AbstractClusterDeployer {
	private static final Logger LOGGER = Logger.getLogger(DBPgBouncerDeployer.class.getName());

	@Override
	public void installSecondarySlave(FailureDetail detail) throws Exception {
		// Only the first secondary slave is provisioned, and the list must hold at least one
		// entry.
		installDBPgBouncer(detail.secondarySlaves.get(0));
	}

	@Override
	public void isResurectable(FailureDetail detail) throws Exception {
		// No implementation.
	}

	@Override
	public void installMaster(ClusterDetail detail) throws Exception {
		installDBPgBouncer(detail.masterIP);
	}

	@Override
	public void installSlave(ClusterDetail detail) throws Exception {
		installDBPgBouncer(detail.slaveIP);
	}

	@Override
	public void handleFailure(FailureDetail detail) throws Exception {
		// Without a replacement node nothing is provisioned and no error is raised.
		if (detail.replacementIP == null) {
			LOGGER.log(Level.INFO, "Replacement IP is null. Not deploying Proxysql.");
			return;
		}
		installDBPgBouncer(detail.replacementIP);
	}

	private void installDBPgBouncer(String ip) throws Exception {
		String rootPass = Configuration.decryptAndGet("mysql-root-password");
		Map<String, String> credMap = new HashMap<String, String>();
		credMap.put("adminUser", "root");
		credMap.put("adminPassword", rootPass);
		DBPgBouncerprovisioning.provisionInNode(ip, credMap);
	}
}

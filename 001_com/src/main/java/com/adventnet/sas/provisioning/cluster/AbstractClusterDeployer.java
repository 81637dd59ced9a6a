/*
 * Base class for cluster deployers. Subclasses must implement installMaster, installSlave and
 * handleFailure, and the remaining pre-failure, restoration, shutdown, cleanup and uninstall hooks
 * do nothing here. Subclasses also get a remote process check run over SSH and a deployment check
 * built on it, so a node counts as already deployed only when its process is running and
 * replication to it works.
 */
package com.adventnet.sas.provisioning.cluster;

import com.zoho.sas.clustermigration.ClusterMigrationUtil;
import com.zoho.sas.ssh.SASSshUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractClusterDeployer implements DeployerInterface {

    private static final Logger LOGGER = Logger.getLogger(AbstractClusterDeployer.class.getName());

    @Override
    public abstract void installMaster(ClusterDetail clusterDetail) throws Exception;

    @Override
    public abstract void installSlave(ClusterDetail clusterDetail) throws Exception;

    @Override
    public void handlePreFailure(FailureDetail clusterDetail) throws Exception {
        // DO NOTHING
    }

    /**
     * Runs a ps/grep pipeline on the remote host and reads back grep's exit status through echo
     * $?. grep -w matches the name as a whole word, and grep -qv grep exits 0 only when a matching
     * line other than the grep itself remains, so a trimmed "0" means the process is running. For
     * example, ab'c becomes ab'\''c, which closes the quoted argument, adds an escaped quote and
     * reopens it.
     */
    protected static boolean isProcessRunning(String ip, String pName) throws Exception {
		String queryCmd;
		String result = "";
		
		// escape single quotes so the name stays inside the quoted shell argument
		String quotedName = pName == null ? null : pName.replace("'", "'\\''");
		queryCmd = "ps auxwwww| grep -w '" + quotedName + "' | grep -qv grep; echo $?";
		result = SASSshUtil.execute(ip, queryCmd);
		if( result.trim().equals("0") ) {
			return true;
		}
		
		return false;
	}

    @Override
    public void prepareFreeNodeForRestoration(String ip, FailureDetail failDetail) throws Exception {
        // DO NOTHING
    }

    @Override
    public void isSecondarySlaveOK(FailureDetail failDetail) throws Exception {
        // DO NOTHING
    }

    @Override
    public void shutdownServer(String node, String masterNodeProdIP, boolean isMasterShutdown) throws Exception {
        // DO NOTHING
    }

    @Override
    public abstract void handleFailure(FailureDetail clusterDetail) throws Exception;

    @Override
    public void handlePostFailure(FailureDetail clusterDetail, boolean isClearData) throws Exception {
        // DO NOTHING
    }

    @Override
    public void deleteData(String address) throws Exception {
        // DO NOTHING
    }

    @Override
    public void unInstall(String address) throws Exception {
        // DO NOTHING
    }

    /**
     * Success is signalled only by a normal return, and each failed check throws with its own
     * message. The master IP is checked first, so no SSH call is made without it. Replication is
     * queried only after the process is known to be running.
     */
    public void isComponentAlreadyDeployedOnNode(final String masterIp, final String nodeIp, final String componentType, final String processName) throws Exception {
        LOGGER.log(Level.INFO, "Checking if {0} is already installed in {1}", new Object[]{componentType, nodeIp});
        if (masterIp == null || masterIp.isEmpty()) {
            throw new Exception("Master IP is not valid.");
        }

        else if (!isProcessRunning(nodeIp, processName)) {
            throw new Exception(componentType + " process is not running.");
        }

        else {
            // Check replication status
            LOGGER.log(Level.INFO, "{0} process is already running in {1}. Going to check if replication is running properly.", new Object[]{componentType, nodeIp});
            if (!ClusterMigrationUtil.isReplicating(masterIp, nodeIp, componentType)) {
                throw new Exception("Replication is not running properly.");
            }

            else {
                LOGGER.log(Level.INFO, "Replication is running properly. Skipping installation of {0} in {1}.", new Object[]{componentType, nodeIp});
                return;
            }
        }
    }
}

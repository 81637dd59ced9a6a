/*
 * Prepares a disaster-recovery cluster for site-replication provisioning from a ClusterDetail and
 * then records and starts that provisioning. The constructor copies the cluster IP, main grid
 * addresses, types, status, label and optional dump file name. initializeAndGetClusterID runs the
 * steps in a fixed order: it optionally provisions the cluster IP node, resolves the cluster id,
 * runs prechecks, and inserts the provisioning entry. It then removes stale .dr info files and
 * either verifies a given dump file or asks the main site for a dump. If the dump step fails, the
 * inserted entry is deleted and an exception carries the message.
 */
package com.adventnet.sas.provisioning;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.server.GridNode;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.ssh.SshConfig;
import com.zoho.sas.ssh.SshExecutor;
import com.zoho.sas.util.NetworkUtil;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DRClusterInitializer {

    /**
     * clusterID stays null until initializeAndGetClusterID resolves it; prechecks depend on that
     * assignment.
     */
    private Long clusterID;
    private String clusterIP, mgMasterIP, dloadIP, type, status, dumpFileName, clusterLabel, mgClusterIP;
    private boolean toAddClusterIP;
    private static final String HOME_DIR = "/home/sas/";
    private static final String BACKUP_DIR = HOME_DIR + "backup/";

    private static final Logger LOGGER = Logger.getLogger(DRClusterInitializer.class.getName());

    /**
     * Only the first status in the detail is kept, and dumpFileName defaults to "" when the
     * property is absent.
     */
    public DRClusterInitializer(ClusterDetail cd, boolean toAddClusterIP) throws Exception {
        this.clusterIP = cd.publicIP;
        Properties miscInfo = cd.getMiscDetails();
        this.mgMasterIP = miscInfo.getProperty("mg_master_host");
        // Joins the types with commas and no trailing separator; types [A, B] give "A,B", and no
        // types give "".
        StringBuilder clusterTypes = new StringBuilder("");
        String appender = "";
        for (Object clusType : cd.getType()) {
            clusterTypes.append(appender).append(clusType);
            appender = ",";
        }
        this.type = clusterTypes.toString();
        this.dumpFileName = miscInfo.getProperty("dump_filename", "");

        this.toAddClusterIP = toAddClusterIP;
        this.status = (String) cd.getStatus().get(0);
        this.clusterLabel = cd.clusterLabel;
        this.mgClusterIP = cd.mgPublicIP;
        this.dloadIP = Configuration.getDownloadServerIP();
    }

    /**
     * Provisions the cluster IP as a node only when the flag is set and the grid does not already
     * know the address, so repeated calls do not provision it twice.
     */
    public void addClusterIp() throws Exception {
        LOGGER.log(Level.INFO, "Does Cluster IP addition requires ? {0}", toAddClusterIP);
        if (toAddClusterIP && !GridNode.doesAddressExist(this.clusterIP)) {
            //Provisioning of Cluster IP.
            APIFactory.getProvisioningRemote().provisionNode(clusterIP, null, false);
        }
    }

    /**
     * Returns the resolved cluster id; nothing is written before the prechecks pass.
     */
    public Long initializeAndGetClusterID() throws Exception {
        String errorMessage = "";

        addClusterIp();

        // A null result, meaning no account for this IP under the server user, is rejected by
        // prechecks just below.
        this.clusterID = GridNode.getAccountID(this.clusterIP, Configuration.get("server-username"));

        prechecks();
        LOGGER.log(Level.INFO, "Inserting values into SiteReplication state with values Cluster ID {0}, Cluster Label {1}, MG Master IP {2}, Type {3}, Status {4}", new Object[]{clusterID, clusterLabel, mgMasterIP, type, status});
        // This entry is written before the dump step so that it exists while the dump runs; an
        // error message below deletes it again.
        SiteReplicationUtil.insertDRClusterProvision(clusterID, clusterLabel, mgMasterIP, type, status);
        // Old .dr files are removed first so that a file from an earlier attempt cannot be
        // mistaken for the new dump information.
        clearDumpInfoFile();
        errorMessage = validateOrInitiateDumpAndGetResultMessage();
        if (!errorMessage.isEmpty()) {
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.DRClusterProvisioner.DeleteDRClusterProvisionEntry", clusterID));
            throw new Exception(errorMessage);
        }
        LOGGER.log(Level.INFO, "Provisioning Cluster initiated...");
        return clusterID;
    }

    /**
     * Returns "" on success or an HTML-ended message on failure; in the first branch only
     * ExecutionException is turned into a message, and other exceptions propagate.
     */
    private String validateOrInitiateDumpAndGetResultMessage() throws Exception {
        String errorMessage = "";
        if (dumpFileName != null && !dumpFileName.equals("")) {
            // User has already given the dump file name. So just writing the dump info file on the dload server.
            try {
                // The ls acts as an existence test on the quoted path; the catch treats its
                // failure as a missing dump file.
                SASSshUtil.execute(dloadIP, "ls " + shellQuote(BACKUP_DIR + dumpFileName));
                // Each Java newline inside the double-quoted echo argument puts one key=value line
                // in the .dr file, which ">" overwrites. The quoted dump name closes and reopens
                // the double quotes, so dumptar ends up holding the bare file name.
                SASSshUtil.execute(dloadIP, "echo -e \"servicename=" + Configuration.get("service_name") + "\nclusterIP=" + this.clusterIP + "\ndestIP=" + dloadIP + "\nmg_servicename=\ndumptar=\"" + shellQuote(dumpFileName) + "\"\nvault_abs_path=\" > " + BACKUP_DIR + this.clusterIP + ".dr");
                LOGGER.log(Level.INFO, "Mastergrid dump file " + dumpFileName + " was found and " + this.clusterIP + ".dr file was created for the cluster " + this.clusterIP);
            } catch (ExecutionException e) {
                errorMessage = "Problem finding Mastergrid dump file specified for cluster " + this.clusterIP + " (" + dumpFileName + ") from " + dloadIP + "<br>";
            }
        } else {
            // If the user doesn't specify any DUMP information, a dump is pulled from the main site.
            try {
                // Any exception from starting the pull becomes the returned message, which the
                // caller then turns into a thrown exception.
                String message = SiteReplicationUtil.initiatePullDumpFromMainSite(this.clusterIP, this.clusterLabel, dloadIP, Configuration.get("service_name"));
                LOGGER.log(Level.INFO, "Information after initiating dump {0}", message);
            } catch (Exception e) {
                errorMessage = "Problem while initiating dump creation in the Main Grid. " + e.getMessage();
            }
        }
        return errorMessage;
    }

    /**
     * Wraps the text in single quotes and replaces each embedded quote with '\'' (close, escaped
     * quote, reopen); for example, it's becomes 'it'\''s'.
     */
    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Best-effort cleanup: every failure is logged and ignored, so provisioning continues even
     * when a server cannot be reached.
     */
    private void clearDumpInfoFile() {
        String result_file_abs = BACKUP_DIR + this.clusterIP + ".dr";
        String tmp_dir_file = "/tmp/dumpdetails/" + this.clusterIP + ".dr";

        // Finding whether the file is present. If so, deleting the info.
        try {
            // A failing ls, whether from a missing file or from an SSH error, lands in the catch
            // and skips the rm.
            SASSshUtil.execute(dloadIP, "ls " + result_file_abs);
            LOGGER.log(Level.INFO, "{0}.dr already present in backup server so deleting the old {0}.dr file", new Object[]{clusterIP});
            // Removing existing .dr file if any present there and info file present if any present...
            SASSshUtil.execute(dloadIP, "rm -f " + result_file_abs + " /tmp/" + this.clusterIP + ".dr " + tmp_dir_file);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "{0}.dr is not already present in backup server. So proceeding the provisioning process.", clusterIP);
        }

        // The vault server is reached with its own host and credentials from getVaultInfo, not
        // through SASSshUtil.
        try {
            Map<String, String> vaultDetails = SiteReplicationUtil.getVaultInfo();
            SshConfig vaultConfig = new SshConfig(vaultDetails.get("sas.vault.server.ip"), vaultDetails.get("sas.vault.server.username"),
                    vaultDetails.get("sas.vault.server.password"), "ls " + tmp_dir_file);
            SshExecutor.executeCommand(vaultConfig);
            LOGGER.log(Level.INFO, "{0}.dr already present in DR vault server so deleting the old {0}.dr file", this.clusterIP);
            // The same connection settings are reused with only the command swapped, so the rm
            // runs only when the ls above succeeded.
            vaultConfig.setCmd("rm -f " + tmp_dir_file);
            SshExecutor.executeCommand(vaultConfig);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "{0}.dr file is not present in DR vault server. So proceeding the provisioning process.", clusterIP);
        }
    }

    /**
     * Checks run in this order: the IP format, then whether a cluster id was found, then whether a
     * provision is already in progress, then the optional transposed-IP rule; the first failure
     * throws and nothing is inserted.
     */
    private void prechecks() throws Exception {
        // Checking whether provided IP is valid or not.
        NetworkUtil.validate(this.clusterIP);
        // Verify the client is ready for SiteReplication Provision
        if (this.clusterID == null) {
            throw new Exception(" Please provision the Cluster IP " + this.clusterIP + ".<br>");
        }
        // Checking if provisioning already in progress...
        if (SiteReplicationUtil.isProvisionInProgress(this.clusterIP)) {
            throw new Exception(" Provisioning is already in progress for " + this.clusterIP + ".<br>");
        }

        // When the grid requires it, the DR cluster IP must equal exactly the transposed main grid
        // cluster IP; any other value is rejected with both addresses in the message.
        if (SiteReplicationUtil.isTranposedCIPRequiredForDRClusterProvisioning()) {
            String expectedDRClusIP = SiteReplicationUtil.transposeIP(this.mgClusterIP);
            if (!expectedDRClusIP.equals(this.clusterIP)) {
                throw new Exception("Cluster IP provided is not transposed. Expected : " + expectedDRClusIP + ", Provided  : " + this.clusterIP);
            }
            LOGGER.log(Level.INFO, "{0} is a valid transposed IP from main grid cluster IP {1}", new Object[]{this.clusterIP, this.mgClusterIP});
        } else {
            LOGGER.log(Level.INFO, "Transpose IP dependency is not required for this grid");
        }
    }

}

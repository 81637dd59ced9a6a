/*
 * Waits for a DR dump metadata (.dr) file to appear on the vault server, copies its content into
 * the download server's backup directory, and then runs DR cluster provisioning. invoke polls over
 * SSH every ten minutes. Once the configured timeout passes, it keeps waiting only while the peer
 * still reports dump generation in progress; otherwise it fails. When taskUpdateReq is set, each
 * phase is stored as a step ordinal on the addCluster task for the cluster's public IP. run is the
 * scheduler entry point: it resolves the address from the ID, audits any failure and always
 * deletes the DRClusterProvision entry afterwards.
 */
package com.adventnet.sas.provisioning;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.provisioning.sitereplication.DRClusterProvisioner;
import com.adventnet.sas.provisioning.sitereplication.DRClusterProvisioner.DR_CLUSTER_PROVISIONING_STEPS;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.ssh.SshConfig;
import com.zoho.sas.ssh.SshExecutor;
import com.zoho.scheduler.RunnableJob;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CheckForDumpTask implements RunnableJob {
    private String clusterIP;
    private Long clusterID;
    private ClusterDetail cd;
    private ClusterProvisioningTask zacTask;
    private boolean taskUpdateReq;
    private static final Logger LOGGER = Logger.getLogger(CheckForDumpTask.class.getName());
    /**
     * Timeout in minutes, 600 when the key is absent; the loop compares it in seconds, so the
     * default is 600*60 = 36000.
     */
    private static final Long DUMP_GEN_TIMEOUT_MINS = com.zoho.conf.Configuration.getLong("com.adventnet.sas.dumpgeneration.maxtimeout", 600L);
    
    /**
     * On this path taskUpdateReq stays false, so no task steps are recorded.
     */
    public CheckForDumpTask() throws Exception {}

    public CheckForDumpTask(Long clusterID, ClusterDetail cd, boolean taskUpdateReq) throws Exception {
        this.clusterIP = cd.publicIP;
        this.cd = cd;
        this.clusterID = clusterID;
        this.taskUpdateReq = taskUpdateReq;
        if (this.taskUpdateReq) {
            // Looked up only when updates are requested, so zacTask is null whenever taskUpdateReq
            // is false.
            zacTask = (ClusterProvisioningTask)ZacTask.getTask("addCluster", clusterIP);
        }
    }

    /**
     * Does nothing unless taskUpdateReq is true, and stores the enum ordinal, so reordering the
     * enum changes the stored values.
     */
    private void updateTaskStepInfo(DR_CLUSTER_PROVISIONING_STEPS step) throws Exception {
        if (this.taskUpdateReq) {
            zacTask.updateStep(step.ordinal());
        }
    }

    public void invoke() throws Exception {

        // When started through run, cd is null and only publicIP and clusterLabel are filled here,
        // with the label read by a query on the cluster address.
        if (cd==null) {
            cd = new ClusterDetail();
            cd.publicIP = clusterIP;
            cd.clusterLabel = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.SiteReplicationUtil.getProvisionInProgressBasedOnClusterLabel") + " where ADDRESS='" + cd.publicIP + "'", 1);
        }

        String downloadserverIP = Configuration.getDownloadServerIP();
        String backupDir ="/home/sas/backup/";
        // For a cluster IP X the file is X.dr: it is looked for in /tmp/dumpdetails/ and
        // /home/sas/backup/ on the vault, and written to /home/sas/backup/ on the download server.
        String drFile = clusterIP + ".dr";
        String backupDRFile = backupDir + drFile;
        String tmpDRFile = "/tmp/dumpdetails/" + drFile;
        updateTaskStepInfo(DR_CLUSTER_PROVISIONING_STEPS.DUMP_GENRATION_IN_PROGRESS);

        String drFilePath = "";
        // Never reset, so after the timeout every later miss checks the peer again.
        Long initialTime = System.currentTimeMillis();
        
        // Vault IP, user name and password are read once and reused for every poll.
        Map<String, String> vaultDetails = SiteReplicationUtil.getVaultInfo();
        
        while (true) {
            try {
                // Check if DR dump transfer metadata file(.dr) is available at vault server, from /tmp or from backup
                String fileChk ="ls "+tmpDRFile+" 2>/dev/null || ls "+backupDRFile+" 2>/dev/null";
                SshConfig vaultConfig = new SshConfig(vaultDetails.get("sas.vault.server.ip"), vaultDetails.get("sas.vault.server.username"), vaultDetails.get("sas.vault.server.password"), fileChk);
                // The ls output names whichever path exists, with the /tmp one winning if both do;
                // control characters are stripped so the path can go straight into the cat and rm
                // commands.
                drFilePath = SiteReplicationUtil.removeControlCharacters(SshExecutor.executeCommand(vaultConfig));

                // Copy DR dump transfer metadata file(.dr) file to backup server
                vaultConfig.setCmd("cat " + drFilePath);
                // Carriage returns are dropped and the content is trimmed before it is echoed.
                String drFileContent = (SshExecutor.executeCommand(vaultConfig)).replaceAll("\r", "").trim();
                LOGGER.log(Level.INFO, "Content for DR dump transfer metadata file(.dr) is fetched from vault server");
                // Escape single quotes so the content stays inside the quoted echo argument
                SASSshUtil.execute(downloadserverIP, "echo '" + drFileContent.replace("'", "'\\''") + "' > " + backupDRFile);
                LOGGER.log(Level.INFO, "Successfully created DR dump transfer metadata file(.dr) in backup server {0}", new Object[] {downloadserverIP});

                // Remove DR dump transfer metadata file(.dr) file from vault server       
                vaultConfig.setCmd("rm -f " + drFilePath);
                // The loop is left only after the cat, the echo and this rm have all succeeded.
                SshExecutor.executeCommand(vaultConfig);
                LOGGER.log(Level.INFO, "DR dump transfer metadata file(.dr) file removed from vault server successfully.");
                LOGGER.log(Level.INFO, "Dump File was found and DR Cluster Provision will be initiated for the Cluster " + clusterIP);
                break;
            } catch (ExecutionException e) {
                // Wait and check again until the timeout is reached
                Long currentTime = System.currentTimeMillis();
                LOGGER.log(Level.INFO, "Dump File is not present at the instant " + currentTime + " for the DR-cluster " + clusterIP);

                // An ExecutionException from any SSH step counts as the file not being there yet.
                // With the default, after 601 minutes diffTime/1000 is 36060, which is above
                // 36000, so the peer is checked.
                Long diffTime = currentTime - initialTime;
                if ((diffTime / 1000) > (DUMP_GEN_TIMEOUT_MINS*60)) {
                    LOGGER.log(Level.INFO, "Dump Generation Task waited for maximum time " + DUMP_GEN_TIMEOUT_MINS + " minutes for the DR-cluster " + clusterIP);

                    // Verify whether dump generation is still in progress in main grid
                    if (SiteReplicationUtil.checkDumpGenerationIsInProgressInPeer(clusterIP, cd.clusterLabel)) {
                        LOGGER.log(Level.INFO, "Dump generation is still in progress in Main Grid after " + (diffTime / 60000) + " mins.");
                        Thread.sleep(600000);
                        continue;
                    }

                    String message = "Dump file not generated after waited for maximum time " + (diffTime / 60000) + " mins." ;
                    updateTaskStepInfo(DR_CLUSTER_PROVISIONING_STEPS.DUMP_GENRATION_FAILED);
                    // Because it is thrown inside a catch block, the sibling catch below does not
                    // wrap it; it reaches the caller after the step is marked failed.
                    throw new Exception(message);
                }
                
                // 600000 ms is ten minutes between polls.
                Thread.sleep(600000);
                continue;

            } catch (Exception e) {
                // Any other exception ends the wait at once: the step is marked failed and a new
                // exception carrying the cluster IP and the cause's message is thrown.
                String excpMsg = "Dump generation failed for " + clusterIP + " due to " + e.getMessage();
                updateTaskStepInfo(DR_CLUSTER_PROVISIONING_STEPS.DUMP_GENRATION_FAILED);
                e.printStackTrace();
                throw new Exception(excpMsg);
            }
        }

        //Start DR ClusterProvision
        
        DR_CLUSTER_PROVISIONING_STEPS stepStatus = DR_CLUSTER_PROVISIONING_STEPS.PROVISIONING_IN_PROGRESS;

        try {
            updateTaskStepInfo(stepStatus);
            // masterIP, slaveIP and secondarySlaves come from cd, so they are only as complete as
            // the ClusterDetail that was supplied.
            DRClusterProvisioner drclusterprovisioner = new DRClusterProvisioner(this.clusterID, clusterIP, cd.masterIP, cd.slaveIP, cd.secondarySlaves);

            drclusterprovisioner.provisionDRCluster();
            stepStatus = DR_CLUSTER_PROVISIONING_STEPS.COMPLETED;

        } catch (ExecutionException executionexcep) {
            // An ExecutionException from provisioning is reported as the dump tar not being found,
            // and the message also goes to the audit log.
            String message = "Problem while finding MySQL Dump tar. "+executionexcep.getMessage()+"\nPlease check the value for the key dumptar in /home/sas/backup/"+clusterIP+".dr file and also check the actual existence of the dumptar file in /home/sas/backup directory of " + downloadserverIP;
            LOGGER.log(Level.INFO, message, executionexcep);
            APIFactory.getAuditLocal().audit(message);

            stepStatus = DR_CLUSTER_PROVISIONING_STEPS.FAILED;
            throw new Exception("DR Cluster Provisioning failed for the "+clusterIP+" while finding MySQL Dump tar in Backup server");

        } catch (Exception e) {

            stepStatus = DR_CLUSTER_PROVISIONING_STEPS.FAILED;
            LOGGER.log(Level.INFO, "Exception while provisioning DR Cluster ",e);
            throw new Exception("DR Cluster Provisioning failed for the " + clusterIP + " . " + e.getMessage());

        } finally {
            // Records COMPLETED on success or FAILED on any exception, replacing the
            // PROVISIONING_IN_PROGRESS step set at the start of the try.
            updateTaskStepInfo(stepStatus);
        }
    }

    /**
     * Deletes the row by cluster ID, then checks by address whether provisioning still shows as in
     * progress, only to log whether the delete took effect.
     */
    public void deleteEntryFromDRClusterProvision() throws Exception {
        DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.DRClusterProvisioner.DeleteDRClusterProvisionEntry", clusterID));

        if(!SiteReplicationUtil.isProvisionInProgress(clusterIP)) {
            LOGGER.log(Level.INFO, "Entries are deleted from DRClusterProvision table for the Cluster " + clusterIP);
        } else {
            LOGGER.log(Level.INFO, "Problem while deleting entries from DRClusterProvision table for the Cluster " + clusterIP);
        }
    }

    @Override
    public void run(long clusterID) throws Exception {
        // Failures are logged and audited instead of rethrown, so the scheduler sees an error only
        // if the cleanup in finally throws.
        try {
            this.clusterID = clusterID;
            this.clusterIP = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.GridUtil.GetAddressForAccId", clusterID), 1);
            invoke();
        } catch (Exception e) {
            String excpMsg = "DR Cluster provisioning failed for " + clusterIP + " due to " + e.getMessage();
            LOGGER.log(Level.SEVERE, excpMsg);
            APIFactory.getAuditLocal().audit(excpMsg);
        } finally {
            // Runs on success and on failure alike, so a failed attempt does not leave its
            // DRClusterProvision entry behind.
            deleteEntryFromDRClusterProvision();
        }
    }

}

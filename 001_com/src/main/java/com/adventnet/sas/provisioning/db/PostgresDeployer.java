/*
 * Provisions and repairs PostgreSQL replication clusters by building shell command strings and
 * running them over SSH on cluster nodes with SASSshUtil.execute. constructCmd builds the shared
 * "PROV-CMD startPostgres" invocation: database credential exports, cluster label and group
 * exports, then arguments that depend on the operation. Install and failure-handling methods run
 * it on the chosen node, each with its own timeout. Failure handling branches on the number of
 * secondary slaves and on resurrectability: the failed node is restarted as a slave, a downstream
 * slave is repointed, or a replacement node is provisioned. Exit codes from the remote script are
 * turned into readable messages through the nested enum.
 */
package com.adventnet.sas.provisioning.db;

import com.adventnet.sas.ds.SASInitializer;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.Configuration.DBUser;
import com.adventnet.sas.provisioning.ExecutionException;
import com.adventnet.sas.provisioning.Type;
import com.adventnet.sas.provisioning.cluster.AbstractClusterDeployer;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.provisioning.cluster.Deployer;
import com.adventnet.sas.provisioning.cluster.FailureDetail;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.util.GridUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostgresDeployer extends AbstractClusterDeployer {

    private static final Logger LOGGER = Logger.getLogger(PostgresDeployer.class.getName());
    /**
     * Matched against the process list by isProcessRunning and isComponentAlreadyDeployedOnNode to
     * tell whether a PostgreSQL server is up on a node.
     */
    private static final String POSTGRES_PROCESS = "postgres -D";

    /**
     * Maps exit codes of the remote install script to user-facing messages; every code is
     * distinct, so a lookup finds at most one constant.
     */
    public enum PostgresDeployerErrorConstants {
        BinaryFileFailure(11, " Binary file doesn't exist."),
        DependencyFailure(12, " Installation failed. Kindly install the postgres dependencies ."),
        PreInstallFailure( 13, "Problem while executing pre install script."),
        TempDirFailure(14,"Postgres temp directory failure. pgsql_tmp directory creation or linking failed."),
        CreateSnapshotFailure(15, "Lvm snpashot creation failure. please check it."),
        TarCmdFailure(16,"Tar command failed in master."),
        WalSyncFailure(17, "Wal sync failed between freenode and last slave node "),
        SyncWithMasterFailure(18, "Data sync failed between freenode and last slave node"),
        PSQLFuncCreationFailure(19, "PostgreSQL function creation fails"),
        BackupInterruptFailure(20, "Backup process is currently running. please try again after backup process completion"),
        PostgresCheckFailure(9, "Unable to start the PostgreSQL. please check sas.log");

        int err;
        String errorMsg;

        public int getErr() {
            return err;
        }

        PostgresDeployerErrorConstants(int err, String errorMsg) {
            this.err = err;
            this.errorMsg = errorMsg;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        /**
         * Linear scan over all constants; an unlisted code, for example 1, falls through to the
         * generic message.
         */
        public static String getErrorMsg(int errCode) {
            for (PostgresDeployerErrorConstants err : PostgresDeployerErrorConstants.values()) {
                if (err.getErr() == errCode) {
                    return err.getErrorMsg();
                }
            }
            return "Unexpected failure. Please check sas.log for failure details";
        }
    }

    @Override
    public void installMaster(ClusterDetail detail) throws Exception {
        LOGGER.info("installMaster called with " + detail);
        // A fresh master needs no replication source or backup, so those arguments are empty; the
        // null download server makes constructCmd read the configured one.
        String cmd = constructCmd("installNewMaster", "", "", "", null, detail.publicIP);
        Properties clusterProp = detail.getMiscDetails();
        int rexecTimeout = 300000;// 5 min after this time process will be terminated
        // Prepending an export makes the requested version visible to the remote script as an
        // environment variable; with no misc properties the default command runs unchanged.
        if(clusterProp != null && clusterProp.getProperty("dbversion_to_install") != null) {
            cmd = "export dbversion_to_install="+clusterProp.getProperty("dbversion_to_install")+";"+cmd;
        }
        // A non-null mg_master_host marks a DR site install, where the master is seeded from the
        // master grid's dump instead of starting empty.
        if(clusterProp != null && clusterProp.getProperty("mg_master_host") != null) {
        	String mastergridPGVersion = clusterProp.getProperty("mg_pg_version");
        	// Falls back to querying the master grid by cluster label; if both are null, the
        	// string "null" is exported.
        	if(mastergridPGVersion == null && detail.clusterLabel != null) {
        		mastergridPGVersion = SiteReplicationUtil.getDBVersionInMasterGrid(detail.clusterLabel);
        	}
        	// Rebuilds the command from scratch, so the dbversion export added above is not part
        	// of the DR command; the ""+ concatenation turns absent properties into the literal
        	// text "null".
        	cmd = constructCmd("installDRMaster", ""+clusterProp.getProperty("mg_master_host"), ""+clusterProp.getProperty("mgdump_mysql_file"), ""+clusterProp.getProperty("dumpfiles_host"), null, detail.publicIP);
        	// The dump password is wrapped in single quotes for the shell; these exports go ahead
        	// of the credential exports built by constructCmd.
        	cmd = "export mg_pg_version="+mastergridPGVersion+";export vault_user="+clusterProp.get("dumpUser")+";export vault_pass="+GridUtil.encloseInSingleQuotes((String)clusterProp.get("dumpPass"))+";"+cmd;
        	// DR installs pass 0 instead of the five-minute limit used for a fresh master.
        	rexecTimeout=0;
        }
        SASSshUtil.execute(detail.masterIP, Configuration.convert(cmd), rexecTimeout); //No I18N
    }

    @Override
    public void installSlave(ClusterDetail detail) throws Exception {
        LOGGER.info("installSlave called with " + detail);
        // The new slave is told to replicate from the cluster's master.
        String cmd = constructCmd("installNewSlave", detail.masterIP, "", "", null, detail.publicIP);
        Properties clusterProp = detail.getMiscDetails();
        int rexecTimeout = 0;
        // Same DR marker as in installMaster; DR sites use the DR slave operation, which
        // constructCmd also gives the master IP.
        if(clusterProp != null && clusterProp.getProperty("mg_master_host") != null){
            LOGGER.info("DR Site, will use install new sec. slave method to install slave in DR");
            cmd = constructCmd("installNewDRSlave", detail.masterIP, "", "", null, detail.publicIP);
        }
        try {
            SASSshUtil.execute(detail.slaveIP, Configuration.convert(cmd), rexecTimeout);
        } catch (ExecutionException e) {
            LOGGER.severe(e.getMessage());
            // Only ExecutionException is translated, e.g. exit code 12 becomes the dependency
            // message; the original text is only logged, and other exceptions propagate unchanged.
            int exitCode = e.getExitCode();
            throw new Exception(PostgresDeployerErrorConstants.getErrorMsg(exitCode));
        }
    }

    /**
     * isSlave picks installNewSlave or installNewSecSlave, with the peer as replication source;
     * checkAndProvisionNewNode passes its failureHandling flag here, so a failure replacement
     * installs as a slave and an added node as a secondary slave.
     */
    private void _provisionSlaveNode(FailureDetail detail, String newNodeIP, boolean isSlave) throws Exception {
        String installCmd = isSlave ? "installNewSlave" : "installNewSecSlave";
        LOGGER.info(installCmd+ " called");
        String cmd = constructCmd(installCmd, detail.peerIP, "", "", null, detail.publicIP);
        try {
            // 8 * 60 * 60 * 1000 = 28,800,000 ms.
            SASSshUtil.execute(newNodeIP, Configuration.convert(cmd), 8 * 60 * 60 * 1000); // 8
            // hrs
        } catch (ExecutionException e) {
            LOGGER.severe("Provision slave node failed. error msg : " + e.getMessage());
            int exitCode = e.getExitCode();
            throw new Exception(PostgresDeployerErrorConstants.getErrorMsg(exitCode));
        }
        LOGGER.info("Initiated provisioning ");
    }

    @Override
    public void installSecondarySlave(FailureDetail detail) throws Exception {
        checkAndProvisionNewNode(detail, false);
    }

    /**
     * Waits out any matching provisioning run already on the node, then checks replication health
     * if PostgreSQL is up, or provisions when it is not.
     */
    private void checkAndProvisionNewNode(FailureDetail detail, boolean failureHandling) throws Exception {
        String installCmd = "installNewSecSlave";

        long stime = System.currentTimeMillis();
        // Failure handling targets the replacement node, otherwise the first secondary slave; an
        // empty secondarySlaves list makes get(0) throw.
        String newNodeIP = failureHandling ? detail.replacementIP : detail.secondarySlaves.get(0);
        LOGGER.info("Install/restore new slave node : " + newNodeIP + "  from peer : " + detail.peerIP);

        boolean processRunning = false;
        do {
            // sed rewrites installNewSlave to installNewSecSlave so one pattern matches both
            // operations, and tr squeezes spaces so "installNewSecSlave <peer>" matches exactly;
            // grep -qv grep drops the grep lines, so echo $? prints 0 only when a real match
            // exists.
            String result = SASSshUtil.execute(newNodeIP, "ps auxwwww| grep -w startPostgres| sed s/installNewSlave/installNewSecSlave/g | tr -s ' ' | grep -w 'installNewSecSlave "+detail.peerIP+"' | grep -qv grep; echo $?");
            processRunning = "0".equals(result.trim());
            LOGGER.info("Restoration process runing : " + processRunning);
            if (processRunning) {
                LOGGER.info("New slave installation is already in-progress at " + newNodeIP + ", waiting for its completion [waited : " + (System.currentTimeMillis() - stime)/1000 + " s].");
                // Polls every two minutes with no upper bound until no matching process remains.
                Thread.sleep(2 * 60 * 1000);
            }
        } while (processRunning);

        // PostgreSQL running without a provisioning process means an earlier run finished or
        // stopped, so replication health is checked before reprovisioning.
        if (isProcessRunning(newNodeIP, POSTGRES_PROCESS)) {
            LOGGER.info("Process : POSTGRES is running in " + newNodeIP + ". Appserver might be restarted before completion of sec-slave provisioning.");
            try {
                isSecondarySlaveOK(detail, newNodeIP);
            } catch(Exception ex) {
                LOGGER.log(Level.SEVERE, "isSecondarySlaveOK[deploy=false] check failed", ex);
                // The prefix ties this branch to the lag message thrown in isSecondarySlaveOK. In
                // failure handling, any other failure reprovisions the node, but excess lag is
                // rethrown; outside failure handling every failure is rethrown.
                if (failureHandling && !ex.getMessage().startsWith("Replication(TimeTable) lag more than 5min")) {
                    _provisionSlaveNode(detail, newNodeIP, failureHandling);
                } else {
                    throw ex;
                }
            }
        } else {
            _provisionSlaveNode(detail, newNodeIP, failureHandling);
        }
        LOGGER.info("Completed installing Secondary slave");
    }

    @Override
    public void prepareFreeNodeForRestoration(String ip, FailureDetail detail) throws Exception {
        String newNodeProvCmd = "startPostgres";
        boolean processRunning = isProcessRunning(ip, newNodeProvCmd);
        LOGGER.info("Restoration process ("+newNodeProvCmd+") is running in  " + ip + " : " + processRunning);
        if (processRunning) {
            String cmd = "ps auxwwww| grep -w startPostgres| sed s/installNewSlave/installNewSecSlave/g | tr -s ' ' | grep -w 'installNewSecSlave "+detail.peerIP+"' | grep -qv grep; echo $?";
            String result = SASSshUtil.execute(ip, cmd);
            boolean isvalid = "0".equals(result.trim());
            LOGGER.info("Is restoration process valid : " + isvalid);
            if (!isvalid) {
                LOGGER.info("Aborting obsolete restoration to use free node for failure handling");
                // Collects PIDs from ps -axf for four patterns (tar into the postgres dir, tar
                // into the snapshot dir, postgres.sh, pg_receivewal), runs kill -9 only if any
                // were found, logs the kill to syslog and always prints 0.
                String killcmd = "processToKill=\"`ps -axf |grep 'tar -C /home/sas/postgres/ -x data' |grep -v grep | sed 's/^ //g' |cut -f1 -d ' '|tr '\n' ' '`\";  processToKill=\"$processToKill `ps -axf |grep 'tar -C /home/sas/snapshot/sas/postgres/' |grep -v grep | sed 's/^ //g' |cut -f1 -d ' '|tr '\n' ' '`\";  processToKill=\"$processToKill `ps -axf |grep 'postgres.sh' |grep -v grep | sed 's/^ //g' |cut -f1 -d ' '|tr '\n' ' '`\";  processToKill=\"$processToKill `ps -axf |grep '/home/sas/postgres/bin/pg_receivewal' |grep -v grep | sed 's/^ //g' |cut -f1 -d ' '|tr '\n' ' '`\";  test -n \"$processToKill\" && kill -9 $processToKill ;  logger -p local2.info -t \\($USER\\) kill[$$] 'Restoration process killed by CMS' ; echo '0'";
                SASSshUtil.execute(ip, killcmd);
                LOGGER.info("Obsolete restoration process aborted.");
                // A five-second pause after the kill before the node is reused.
                Thread.sleep(5 * 1000);
            }
        }
    }
    @Override
    public void isSecondarySlaveOK(FailureDetail detail) throws Exception {
        // The public check always targets the first secondary slave.
        isSecondarySlaveOK(detail, detail.secondarySlaves.get(0));
    }

    /**
     * Passes only when the peer shows a replication connection from secSlave and secSlave's
     * TimeTable lag is at most 300 seconds; otherwise it throws.
     */
    private void isSecondarySlaveOK(FailureDetail detail, String secSlave) throws Exception {
        String user, dbpassword;
        // Uses the configured admin DB user when present, else root with the root password
        // property.
        if(Configuration.isDBAdminUserPresent())
        {
            user = com.zoho.conf.Configuration.getString("db."+DBUser.ADMIN.getDB_USRN_PROPNAME()); //No I18N
            dbpassword = Configuration.decryptAndGet(DBUser.ADMIN.getDB_PSWD_PROPNAME()); //No I18N
        }
        else
        {
            user = "root";
            dbpassword = Configuration.decryptAndGet("mysql-root-password");
        }
        // -At prints bare unaligned values, so the output is just the application_name, or empty
        // when the peer has no replication row for that client address.
        String cmd = "export PGPASSWORD="+GridUtil.encloseInSingleQuotes(dbpassword)+";~/postgres/bin/psql -U " + user + " sasdb -At --command=\"select application_name from pg_stat_replication where client_addr='"+secSlave+"'\"";
        String appName = SASSshUtil.execute(detail.peerIP, cmd);
        // Lag is the current epoch second minus TimeTable.time on the slave; with now = 1000 and
        // time = 700 the lag is 300.
        cmd = "export PGPASSWORD="+GridUtil.encloseInSingleQuotes(dbpassword)+";~/postgres/bin/psql -U " + user + " postgres -At --command=\"select (date_part('epoch',CURRENT_TIMESTAMP)::bigint - time) as lag from TimeTable\"";
        // Lag is read before the application name is checked; non-numeric output, such as empty
        // text, makes parseInt throw NumberFormatException, which also fails the check.
        int lag = Integer.parseInt(SASSshUtil.execute(secSlave, cmd));
        LOGGER.info("Replication(TimeTable) Lag :" + lag + ",  replication application name : "+ appName + "  [Note : value=(null|'') - means replication is not running]");
        if(appName == null || appName.trim().equals("")){
            throw new Exception("Replication not OK in "+secSlave);
        }
        // Strict comparison: 300 seconds passes, 301 throws the lag message matched in
        // checkAndProvisionNewNode.
        if(lag > (5*60)){ //check 5min
            throw new Exception("Replication(TimeTable) lag more than 5min (Lag: "+lag+"). Hence quiting.");
        }
    }

    @Override
    public void handlePreFailure(FailureDetail detail) throws Exception {
        // For Sec slave remove, Last sec slave failure
        LOGGER.severe("Postgresql handler -prefailure called ...");
        // Master failures and clusters without secondary slaves need no repointing here.
        if (detail.secondarySlaves.size() > 0 && !detail.nodeType.equals(Type.MASTER)) {
            String nearestSlaveIp = Cluster.getNearestSlaveIP(detail.failedIP, detail.masterIP, detail.slaveIP, detail.secondarySlaves);
            String lastNodeIp = Cluster.getLastChainIP(detail.secondarySlaves);
            // When the failed node is the IP returned by getLastChainIP, nothing is repointed.
            if (lastNodeIp.equalsIgnoreCase(detail.failedIP)) {
                return; // Last sec. slave failure
            }
            LOGGER.severe("going to change " + nearestSlaveIp + "'s master as " + detail.peerIP);
            // The node returned by getNearestSlaveIP is repointed to the peer before the main
            // failure handling runs.
            reconfigureSlave(nearestSlaveIp, detail.peerIP, detail.publicIP);
        }
    }

    @Override
    public void handleFailure(FailureDetail detail) throws Exception {
        LOGGER.info("handleFailure called with " + detail);
        if (detail.secondarySlaves.size() == 0) // one slave setup
        {
            // With one slave, a resurrectable failure brings the old node back as a slave on
            // replacementIP instead of provisioning a new node.
            if (detail.isResurectable) {
                startMasterAsSlave(detail);
                return;
            }
            // On a slave grid the DR slave operation is used, except for the main cluster when the
            // main cluster has been split.
            if (SiteReplicationUtil.isSlaveGrid()) {
                String cmd = constructCmd("installNewSlave", detail.peerIP, "", "", null, detail.publicIP);
                boolean doesMainClusterSplitted = SiteReplicationUtil.doesMainClusterSplitted();
                boolean isMainCluster = SiteReplicationUtil.isMainCluster(detail.publicIP);
                if(doesMainClusterSplitted && isMainCluster) {
                    LOGGER.info("Jbossdb & gridconfigdb in separate Clusters and it is the gridconfigdb cluster, will follow the default flow");
                }
                else {
                    cmd = constructCmd("installNewDRSlave", detail.peerIP, "", "", null, detail.publicIP);
                }
                SASSshUtil.execute(detail.replacementIP, Configuration.convert(cmd), 0);
            } else {
                // Outside a slave grid, the replacement node goes through the wait-and-verify path
                // with failureHandling true, so it installs as installNewSlave.
                checkAndProvisionNewNode(detail, true);
            }
        } else // two slave setup
        {
            // With secondary slaves, a non-resurrectable failure throws; a resurrectable node that
            // is not alive matches neither branch, and the method returns without action.
            if (!detail.isResurectable) {
                throw new Exception("Resurection failed earlier... So can't handle failure ");
            } else if (detail.isFailedNodeAlive && detail.isResurectable) {
                // Restart the failed node as slave ...
                if (detail.nodeType.equals(Type.MASTER)) {
                    // startMasterAsSlave runs on replacementIP, so this points it at the failed
                    // master itself.
                    detail.replacementIP = detail.failedIP;
                    startMasterAsSlave(detail);
                } else {
                    // A failed slave rejoins behind the last slave; if it was the last slave, it
                    // attaches to the peer instead.
                    String peerip = detail.lastSlaveIP;
                    if (detail.failedIP.equals(detail.lastSlaveIP)) // If last
                    // slave
                    // failure
                    {
                        // Add it front of master
                        peerip = detail.peerIP;
                    }
                    restartFailedServerAsSlave(detail.failedIP, peerip, detail.publicIP);
                }
            }
        }
    }
    
    /**
     * Runs startPostgresMasterAsSlave on replacementIP with the root password, the peer IP and the
     * chain's last node, which is the peer when there are no secondary slaves; the timeout is 80 *
     * 60 * 1000 = 4,800,000 ms.
     */
    private void startMasterAsSlave(FailureDetail detail) throws Exception {
        String lastNodeIp = null;
        if (detail.secondarySlaves.size() == 0) {
            lastNodeIp = detail.peerIP;
        } else {
            lastNodeIp = detail.lastSlaveIP;
        }
        String rootPassword = Configuration.decryptAndGet("mysql-root-password");
        String str = "PROV-CMD startPostgresMasterAsSlave";
        str = str + " " + GridUtil.encloseInSingleQuotes(rootPassword);
        str = str + " " + detail.peerIP;
        str = str + " " + lastNodeIp;
        // The trailing "dr" argument is sent on a slave grid unless this cluster is the standalone
        // DR cluster.
        if (SiteReplicationUtil.isSlaveGrid() && (!detail.publicIP.equals(SiteReplicationUtil.getStandAloneClusterInDR()))) {
            str = str + " dr"; //No I18N
        }
        // Replication and admin credentials are exported ahead of the command; fadeCredentials
        // masks them only in the log line.
        String dbUsrnAndPswd = Configuration.getUserCredentialAsExport(DBUser.REPLICATION, DBUser.ADMIN);
        str = dbUsrnAndPswd + str;
        int timeOut = 80 * 60 * 1000;//80 mins
        LOGGER.info("startMasterAsSlave Called......." + Configuration.fadeCredentials(str));
        SASSshUtil.execute(detail.replacementIP, Configuration.convert(str), timeOut);
    }

    private void restartFailedServerAsSlave(String failedIp, String peerIp, String clusterIp) throws Exception {
        LOGGER.info("Slave/ Sec slave failed... Trying to restart " + failedIp + " as slave of " + peerIp);
        // Reuses the configured restart command template and swaps in the PostgreSQL operation
        // name; replaceAll takes a regex, and the name has no metacharacters.
        String str = Configuration.get("restart-failed-server-as-slave");
        str = str.replaceAll("restartFailedServerAsSlave", "restartFailedPGServerAsSlave");
        str = str + " " + GridUtil.encloseInSingleQuotes(Configuration.decryptAndGet("mysql-root-password"));
        str = str + " " + peerIp;
        str = str + " " + clusterIp;
        String dbUsrnAndPswd = Configuration.getUserCredentialAsExport(DBUser.REPLICATION, DBUser.ADMIN);
        str = dbUsrnAndPswd + str;
        // Unlike the PROV-CMD commands, the string is not passed through Configuration.convert,
        // and it runs with the resurrection timeout.
        SASSshUtil.execute(failedIp, str, Deployer.getResurrectionTimeOut());
    }

    private void reconfigureSlave(String failedIp, String masterIp, String clusterIp) throws Exception {
        LOGGER.info("Slave/ Sec slave " + failedIp + " new master : " + masterIp);
        String str = Configuration.get("restart-failed-server-as-slave");
        // Same template as restartFailedServerAsSlave, with the reconfigurePGSlave operation and
        // the new master as argument; it runs with timeout 0.
        str = str.replaceAll("restartFailedServerAsSlave", "reconfigurePGSlave");
        str = str + " " + GridUtil.encloseInSingleQuotes(Configuration.decryptAndGet("mysql-root-password"));
        str = str + " " + masterIp;
        str = str + " " + clusterIp;
        String dbUsrnAndPswd = Configuration.getUserCredentialAsExport(DBUser.REPLICATION, DBUser.ADMIN);
        str = dbUsrnAndPswd + str;
        SASSshUtil.execute(failedIp, str, 0);
    }

    /**
     * Argument order: root password, username, user password, read-only user and password,
     * operation; the four replication operations add the source IP, server username and node
     * password, and installDRMaster also adds the download server, backup server and backup file.
     */
    private static String constructCmd(String operationName, String masterIP, String backupFile, String backupServerIP, String downloadServer, String clusterIP) throws Exception {
        LOGGER.info("constructCmd called with " + operationName + " " + masterIP + " " + backupFile + " " + backupServerIP);
        if (downloadServer == null) {
            downloadServer = Configuration.getDownloadServerIP();
        }
        String str = "PROV-CMD startPostgres";

        // If either backup field is null both are blanked; callers here pass empty strings, so
        // this triggers only on null.
        if (backupServerIP == null || backupFile == null) {
            LOGGER.info("no backups available.....");
            backupFile = "";
            backupServerIP = "";
        }

        if (clusterIP != null) {
            // Each export is prepended, so CLUSTER_GROUP ends up ahead of CLUSTER_LABEL in the
            // final string.
            str = "export CLUSTER_LABEL='" + Cluster.getClusterLabelForIP(clusterIP) + "'; " + str;
            str = "export CLUSTER_GROUP='" + Cluster.getClusterGroupNameForIP(clusterIP) + "'; " + str;
        }

        String rootPassword = Configuration.decryptAndGet("mysql-root-password");
        String userpasswd = SASInitializer.getProp("password");
        String username = SASInitializer.getProp("username");

        str = str + " " + GridUtil.encloseInSingleQuotes(rootPassword);

        str = str + " " + username;

        str = str + " " + GridUtil.encloseInSingleQuotes(userpasswd);

        str = str + " " + Configuration.get("mysql-readonly-username");

        str = str + " " + GridUtil.encloseInSingleQuotes(Configuration.decryptAndGet("mysql-readonly-password"));

        str = str + " " + operationName;
        // These operations replicate from another node, so they need its IP and login;
        // installDRMaster also needs the dump location.
        if (operationName.equalsIgnoreCase("installNewSlave") || operationName.equalsIgnoreCase("installNewSecSlave") || "installDRMaster".equals(operationName) ||
        		"installNewDRSlave".equalsIgnoreCase(operationName)) {
            str = str + " " + masterIP;
            str = str + " " + Configuration.decryptAndGet("server-username");
            str = str + " " + GridUtil.encloseInSingleQuotes(Configuration.nodePassword());
            if("installDRMaster".equals(operationName)) {
                str = str + " " + downloadServer;
                str = str + " " + backupServerIP;
                str = str + " " + backupFile;
            }
        }

        // Prepended last, so the credential exports come before the cluster exports and the
        // PROV-CMD.
        String dbUsrnAndPswd = Configuration.getUserCredentialAsExport(DBUser.REPLICATION, DBUser.MONITORING, DBUser.PARALLEL_QUERY, DBUser.ADMIN);
        str = dbUsrnAndPswd + str;
        LOGGER.info("Cmd constructed: " + Configuration.fadeCredentials(str));
        return str;
    }

    @Override
    public void shutdownServer(String masterNodeIP, String slaveNodeIP, boolean isMasterShutdown) throws Exception {
        if (isMasterShutdown) {
            shutdownServer(slaveNodeIP, masterNodeIP);

        } else {
            shutdownServer(slaveNodeIP, null);
        }
    }

    @Override
    public void isComponentAlreadyDeployedOnNode(String masterIp, String nodeIp) throws Exception {
        super.isComponentAlreadyDeployedOnNode(masterIp, nodeIp, "POSTGRES", POSTGRES_PROCESS);
    }

    private void shutdownServer(String node, String newMasterNodeIP) throws Exception {
        if (newMasterNodeIP != null) {
            killMysqlForUpgrade(node, newMasterNodeIP);
        } else {
            // With no new master, arg1 is replaced by a single space rather than removed.
            killMysqlForUpgrade(node, " ");
        }
    }

    private void killMysqlForUpgrade(String host, String slaveIP) throws Exception {

        // replaceAll replaces every occurrence of "arg1" in the configured kill template.
        String cmd = Configuration.get("kill-mysql-master");
        cmd = cmd.replaceAll("arg1", slaveIP);
        SASSshUtil.execute(host, cmd);
    }

    /**
     * True only when test -e prints exit status 0; an SSH failure is logged and leaves result
     * empty, so it returns false.
     */
    private boolean fileExist(String ip, String filename) {
        String result = "";
        try {
            result = SASSshUtil.execute(ip, "test -e " + filename + ";echo $?");
        } catch (Exception excp) {
            LOGGER.log(Level.INFO, "", excp);
        }
        return result.trim().equals("0");
    }

    public boolean isResurectionFailedEarlier(FailureDetail detail) {
        // A marker file in the PostgreSQL data directory records a failed earlier restoration on
        // that node.
        boolean result = fileExist(detail.failedIP, "~/postgres/data/RESTORATION_FAILED_EARLIER");
        LOGGER.info("Resurection failed earlier " + result + " for " + detail.failedIP);
        return result;
    }

    /**
     * Signals "not resurrectable" by throwing: when the marker file exists, for a slave failure
     * with no secondary slaves, or when the remote lag check for a single-slave master fails.
     */
    @Override
    public void isResurectable(FailureDetail detail) throws Exception {
        if (isResurectionFailedEarlier(detail)) {
            throw new Exception("Resurection failed earlier on ip : " + detail.failedIP);
        }
        if (detail.isSlave && detail.secondarySlaves.size() == 0) {
            throw new Exception("Resurection will not be done for slave failure");
        }
        // Resurect only for master's failure
        if (detail.secondarySlaves.size() == 0) {
            LOGGER.info("canResurect called with " + detail);
            isReplLag(detail);
        }
    }

    private void isReplLag(FailureDetail detail) throws Exception {
        String db_home = (String) Type.getValue("INSTALLDIR", "POSTGRES") + "/postgres";
        String str = "PROV-CMD canResurectPGMaster";
        str = str + " " + GridUtil.encloseInSingleQuotes(Configuration.decryptAndGet("mysql-root-password"));
        str = str + " " + detail.peerIP;
        LOGGER.info("Command going for canResurectPGMaster " + Configuration.fadeCredentials(str));
        // Runs canResurectPGMaster on the failed node itself; any exception from execute
        // propagates out of isResurectable.
        SASSshUtil.execute(detail.failedIP, Configuration.convert(str));
    }
}

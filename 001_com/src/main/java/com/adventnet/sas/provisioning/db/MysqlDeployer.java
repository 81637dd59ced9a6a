/*
 * Provisions, repairs and removes MySQL nodes on remote hosts by building shell command lines and
 * running them over SSH. Most install paths go through constructCmd, which turns an operation
 * name, peer IP and backup details into one positional call of the configured install script,
 * prefixed with exported credentials. installMaster, installSlave and _provisionSecondarySlave run
 * that command on the target node, and script exit codes are turned back into operator messages
 * through MysqlDeployerErrorConstants. Failure handling either resurrects a failed node as a
 * slave, restores from a remote vault backup, or provisions a fresh node through
 * checkAndProvisionNewNode. checkAndProvisionNewNode first waits for any running restoration and
 * checks replication before it reprovisions.
 */
package com.adventnet.sas.provisioning.db;

import com.adventnet.sas.ds.SASInitializer;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.ExecutionException;
import com.adventnet.sas.provisioning.Type;
import com.adventnet.sas.provisioning.cluster.AbstractClusterDeployer;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.provisioning.cluster.Deployer;
import com.adventnet.sas.provisioning.cluster.FailureDetail;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.MigrationUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.util.GridUtil;

import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deployer to handle Mysql operations
 */
public class MysqlDeployer extends AbstractClusterDeployer{

	private static final Logger LOGGER = Logger.getLogger(MysqlDeployer.class.getName());
	/**
	 * Operation name handed to the install script; constructCmd compares against the same literal
	 * to add the read-only user arguments, so the two must stay identical.
	 */
	private static final String INSTALNEWMASTER = "installNewMaster";
	/**
	 * Floor for the DR master install timeout, and also the value used when the dump size cannot
	 * be read.
	 */
	private static final int INSTALL_MASTER_MIN_TIME_OUT_MILLI_SEC = 100 * 60 * 1000; //100 minutes
	/**
	 * Ceiling for the DR master install timeout, whatever the dump size.
	 */
	private static final int INSTALL_MASTER_MAX_TIME_OUT_MILLI_SEC = 24 * 60 * 60 * 1000; //24 hours
	/**
	 * Process name searched for on a node to decide whether MySQL is already running there.
	 */
	private static final String MYSQL_PROCESS = "mysqld_safe";

	/**
	 * Maps install-script exit codes to operator messages; the codes are not contiguous and no two
	 * constants share one.
	 */
	public static enum MysqlDeployerErrorConstants{
		RSyncFailure(11," Rsync failure please check previous node sas.log for further details"),
		ReplicationFailure(12," Replication lag unable to caught up . please try again after replication caught up by configuring deploy as false"),
		DataDirectoryInitializeFailure(13,"Data Directory initialization failed"),
		RemoveSnapshotFailure(14,"unable to remove snapshot . please check it ."),
		BackupProcessInterrupt(15, "Rsync failure. Failed due to backup process. please try again after backup process completion"),
		DowloadBackupFailure(5,"Could not download/extract from backup server"),
		MysqlCheckFailure(9,"Unable to start the mysql. please check sas.log"),
		LockAndCreateSnapshotFailure(3,"Not able to run lock.perl or snapshot failure. please check the reason for snapshot failure and try again after resloving it");



		int err;
		public int getErr() {
			return err;
		}
		String errorMsg;
		private MysqlDeployerErrorConstants( int err,String errorMsg ) {
			this.err  = err ;
			this.errorMsg =errorMsg ;
		}
		public String getErrorMsg(){
			return errorMsg;
		}
		/**
		 * Linear scan over all constants; a code with no match, including 0, gets the generic
		 * message. For example, exit code 12 yields the replication-lag message.
		 */
		public static String getErrorMsg(int errCode){
			for(MysqlDeployerErrorConstants err : MysqlDeployerErrorConstants.values() ){
				if(err.getErr() == errCode){
					return err.getErrorMsg();
				}
			}
			return "Unexpected failure. Please check sas.log for failure details";
		}

	}

	/**
	 * Runs installNewMaster on the master node with a 5-minute timeout. When the misc details
	 * carry mg_master_host and the type contains MYSQL (the DR case), the command is replaced by
	 * handleMasterFailure, which restores from the master grid's dump. The timeout is then scaled
	 * to the dump size.
	 */
	@Override
	public void installMaster( ClusterDetail detail ) throws Exception {
		LOGGER.info("installMaster called with "+detail);

		// 300000 ms is 5 minutes; this value is kept only on the non-DR path.
		int tout = 300000;
		String cmd = constructCmd( INSTALNEWMASTER, "", "", "",null, detail.publicIP);
		String restrictMysqlUser = "";
		Properties clusterProp=detail.getMiscDetails();
		if(clusterProp!=null && clusterProp.getProperty("dbversion_to_install")!=null){
			// The version is passed as an exported environment variable ahead of the script call,
			// not as a positional argument.
			cmd = "export dbversion_to_install="+GridUtil.encloseInSingleQuotes(clusterProp.getProperty("dbversion_to_install"))+ ";" + cmd;
		}
		if ( detail.getMiscDetails() != null && detail.getMiscDetails().getProperty("mg_master_host") != null && detail.getType().indexOf("MYSQL")!=-1) {
			Properties props = detail.getMiscDetails();
			// DR setup: restore the master from the dump of the master grid

			if (Configuration.getBoolean("mysql-restrictedPrivileges", false) == true) {
				restrictMysqlUser = "restricedPrivileges";
			}

			// The DR branch rebuilds the command from scratch, so the installNewMaster call and
			// any dbversion export from the misc details are dropped; only the master grid's
			// version can be exported here.
			cmd = "";
			if ((detail.clusterLabel != null) && (!"".equals(detail.clusterLabel))){
				String dbVersion = SiteReplicationUtil.getDBVersionInMasterGrid(detail.clusterLabel);
				if (dbVersion != null && (!dbVersion.isEmpty()) ){
					cmd = "export dbversion_to_install="+GridUtil.encloseInSingleQuotes(dbVersion)+";";
				}
			}
			// Read-only user, restriction flag and dump-host credentials go in as environment
			// variables. constructCmd receives the dump file as backupFile, the dump host as
			// backupServerIP and "sitereplihack" as downloadServer, so the configured download
			// server is not used.
			cmd = cmd +"export mysql_readonly_username="+GridUtil.encloseInSingleQuotes(Configuration.get("mysql-readonly-username"))+";"
					+ "export mysql_readonly_password="+GridUtil.encloseInSingleQuotes(Configuration.decryptAndGet("mysql-readonly-password"))+";"
					+ "export restrict_mysql_app_user="+GridUtil.encloseInSingleQuotes(restrictMysqlUser)+";"
					+ "export vault_user="+quoteArg(Objects.toString(props.get("dumpUser"), null))+";export vault_pass="+GridUtil.encloseInSingleQuotes((String)props.get("dumpPass"))+";"
					+ constructCmd("handleMasterFailure", props.get("mg_master_host")+"", props.get("mgdump_mysql_file")+"",
							props.get("dumpfiles_host")+"","sitereplihack",detail.publicIP);

			LOGGER.log(Level.INFO, "Install Master - DR handling check" );

			// Starts at the minimum, so a failed or empty size lookup still leaves 100 minutes.
			tout = INSTALL_MASTER_MIN_TIME_OUT_MILLI_SEC;
			String fileName = props.get("mgdump_mysql_file").toString();
			// The output is the size followed by the file name; stripping the name below leaves
			// the number that getInstallMasterTimeout reads as megabytes.
			String dumpFileSizeCmd = "du -hsm "+quoteArg(fileName);
			String fileSize = null;
			try{
				fileSize = SASSshUtil.execute(Objects.toString(props.get("dumpfiles_host")), Objects.toString(props.get("dumpUser")), Objects.toString(props.get("dumpPass")), dumpFileSizeCmd, 300000);
				fileSize = fileSize.replace(fileName, "").trim();
				LOGGER.log(Level.INFO, "{1} files size is {0}", new Object[]{fileSize, fileName});
				if(fileSize != null && !fileSize.isEmpty()){
					// Non-numeric output throws NumberFormatException, which the catch below logs
					// while keeping the minimum timeout.
					int fileSizeAsInt = Integer.parseInt(fileSize);
					tout = getInstallMasterTimeout(fileSizeAsInt);
				}
			}catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Problem while finding size of the "+fileName, e);
			}
			LOGGER.log(Level.INFO, "Timeout value for DR master installation is {0} millisec" , tout);
		}
		SASSshUtil.execute(detail.masterIP,cmd, tout);
	}

	/**
	 * Null and empty values are returned unquoted (null as the text "null"); any other value is
	 * single-quoted for the remote shell.
	 */
	private static String quoteArg(String value) {
		if (value == null || value.isEmpty()) {
			return String.valueOf(value);
		}
		return GridUtil.encloseInSingleQuotes(value);
	}

	/**
	 * Converts a dump size in MB to milliseconds: seconds to copy at the configured MB/s, plus 1
	 * s, plus 10 minutes, clamped to the 100-minute to 24-hour range. For example, 40000 MB at 4
	 * MB/s gives (10000+1+600)*1000 = 10,601,000 ms (about 177 minutes). A 1000 MB dump gives
	 * 851,000 ms, which is raised to 6,000,000.
	 */
	private static int getInstallMasterTimeout(int fileSize) {
		int transferRate = com.zoho.conf.Configuration.getInteger("sas.dr.installmaster.transferrate.mbpersec", 4);
		// A zero or negative setting falls back to 4, which also keeps the division below from
		// dividing by zero.
		transferRate = transferRate > 0 ? transferRate : 4;// safeguard against incorrect value in configuration. 
		LOGGER.log(Level.INFO, "Transfer rate is {0}", transferRate);
		// Integer division drops any fraction of a second, for example 1001/4 = 250.
		int fileSizeToTimeout =  (( fileSize / transferRate + 1 + 10*60 ) * 1000);
		if( fileSizeToTimeout < INSTALL_MASTER_MIN_TIME_OUT_MILLI_SEC ) fileSizeToTimeout = INSTALL_MASTER_MIN_TIME_OUT_MILLI_SEC;
		if( fileSizeToTimeout > INSTALL_MASTER_MAX_TIME_OUT_MILLI_SEC ) fileSizeToTimeout = INSTALL_MASTER_MAX_TIME_OUT_MILLI_SEC;
		return fileSizeToTimeout;
	}

	/**
	 * Readies a free node for restoration. A handleSlaveFailure already running from the current
	 * peer is left alone. One from any other peer is killed, along with its tar extraction into
	 * the MySQL data directory and any mysql.sh process, and the method then waits 5 seconds.
	 */
	@Override
	public void prepareFreeNodeForRestoration(String ip, FailureDetail detail) throws Exception {
		String newNodeProvCmd = "handleSlaveFailure";
		if(isProcessRunning(ip, newNodeProvCmd)) {
			LOGGER.info("Restoration process : "+newNodeProvCmd+" is already running in free node : "+ip);
			// Matching on the command plus the peer IP means a restore started from a different
			// peer counts as obsolete.
			if(isProcessRunning(ip, newNodeProvCmd+ " " +detail.peerIP)) {
				LOGGER.info("Free Node is already restoring from peer : "+detail.peerIP);
			}
			else {
				LOGGER.info("Aborting obsolete restoration to use free node for failure handling");
				// Collects PIDs from ps and runs kill -9 only when the list is non-empty. It logs
				// the kill to syslog, and the trailing echo makes the whole command end with
				// status 0 even when nothing was killed.
				String cmd = "processToKill=\"`ps -axf |grep 'tar -x -C /home/sas/mysql/data' |"
						+ "grep -v grep | sed 's/^ //g' |cut -f1 -d ' '|tr '\n' ' '`\" ; "
						+ " processToKill=\"$processToKill `ps -axf |grep 'mysql.sh' |grep -v grep | sed 's/^ //g' |"
						+ "cut -f1 -d ' '|tr '\n' ' '`\" ; "
						+ " test -n \"$processToKill\" && kill -9 $processToKill ; "
						+ " logger -p local2.info -t \\($USER\\) kill[$$] 'Restoration process killed by CMS' ; echo '0'";
				SASSshUtil.execute(ip, cmd);
				LOGGER.info("Obsolete restoration process aborted.");
				// wait for 5 sec before continuing
				try {
					// Gives the killed processes time to exit before the node is reused; an
					// interrupt during the wait is ignored.
					Thread.sleep(5000);//NO I18N
				}
				catch(Exception e) {}
			}
		}
		else {
			LOGGER.info("Restoration process : "+newNodeProvCmd+" is not running in free node : "+ip);
		}
	}

	/**
	 * In the DR case it runs handleSlaveFailure from the master with waitForReplCatchup=false and
	 * 0 as the timeout, and any exception propagates unchanged. Otherwise it runs installNewSlave,
	 * and an ExecutionException is rethrown with the message mapped from the script's exit code.
	 */
	@Override
	public void installSlave( ClusterDetail detail ) throws Exception {
		LOGGER.info("installSlave called with "+detail);
		
		if ( detail.getMiscDetails() != null && detail.getMiscDetails().getProperty("mg_master_host") != null && detail.getType().indexOf("MYSQL") != -1) {
			String cmd = "export waitForReplCatchup=false; " + constructCmd( "handleSlaveFailure",detail.masterIP, null, null,null, detail.publicIP);
			LOGGER.info("Install slave - DR handling check");
			SASSshUtil.execute(detail.slaveIP, cmd, 0);
		}else{
			try {
				SASSshUtil.execute(detail.slaveIP, constructCmd( "installNewSlave",detail.masterIP, "", "",null, detail.publicIP ));
			} catch (ExecutionException e) {
				LOGGER.severe(e.getMessage());
				int exitCode = e.getExitCode();
				
				// Only the mapped message reaches the caller; the original exception text is just
				// logged.
				throw new Exception(MysqlDeployerErrorConstants.getErrorMsg(exitCode));
			}
		}
	}
	
	/**
	 * Restores the new node from the peer, using handleSlaveFailure or handleMasterFailure
	 * according to which side failed, with an 8-hour timeout (28,800,000 ms). On a slave grid the
	 * script is told not to wait for replication catch-up. Exit codes are mapped to operator
	 * messages as in installSlave.
	 */
	public void _provisionSecondarySlave(FailureDetail detail, String newNodeIP) throws Exception {
		LOGGER.info("Installing/restoring new Slave with DataSync : " + newNodeIP);
		String arg = detail.isSlave ? "handleSlaveFailure" : "handleMasterFailure";
		String cmd = constructCmd(arg, detail.peerIP, null, null, null, detail.publicIP);
		if(SiteReplicationUtil.isSlaveGrid()) {
			cmd = "export waitForReplCatchup=false; " + cmd;
		}
		try {
			SASSshUtil.execute(newNodeIP, cmd, 28800000);
		}catch (ExecutionException e){ 
			LOGGER.severe("Script exit code "+e.getExitCode() +" Error msg "+e.getMessage());
			int exitCode= e.getExitCode();
			throw new Exception(MysqlDeployerErrorConstants.getErrorMsg(exitCode));
		}
		LOGGER.info("Completed installing Secondary slave with DataSync");
	}

	@Override
	public void installSecondarySlave(FailureDetail detail) throws Exception{
		checkAndProvisionNewNode(detail, false);
	}

	/**
	 * With failureHandling true the target is the replacement node, otherwise the first secondary
	 * slave. The method polls every 2 minutes for as long as a restore from the same peer is seen
	 * running. If mysqld_safe is up, it checks replication first. On a failed check it
	 * reprovisions only during failure handling and only for errors other than lag; otherwise it
	 * rethrows. If MySQL is not running, it provisions directly.
	 */
	private void checkAndProvisionNewNode(FailureDetail detail, boolean failureHandling) throws Exception {
		String failureName = detail.isSlave ? "handleSlaveFailure" : "handleMasterFailure";
		String installCmd = failureName+" "+detail.peerIP;
		long stime = System.currentTimeMillis();
		String newNodeIP = failureHandling ? detail.replacementIP : detail.secondarySlaves.get(0);
		LOGGER.info("Install/restore new slave node : " + newNodeIP + "  from peer : " + detail.peerIP);
		while(isProcessRunning(newNodeIP, installCmd)) {
			LOGGER.info("New slave installation is already in-progress at " + newNodeIP + ", waiting for its completion [waited : " + (System.currentTimeMillis()-stime)/1000 + " s].");
			Thread.sleep(120000l);
		}
		if(isProcessRunning(newNodeIP, MYSQL_PROCESS)) {
			LOGGER.info("Process : MYSQL is running in "+newNodeIP+". Appserver might be restarted before completion of sec-slave provisioning.");
			try {
				isSecondarySlaveOK(detail, newNodeIP);
			}
			catch(Exception ex) {
				LOGGER.log(Level.SEVERE, "isSecondarySlaveOK[deploy=false] check failed", ex);
				// A lag error means replication works but is behind, so it is rethrown rather than
				// wiping the node. The prefix must match the message thrown by isSecondarySlaveOK
				// exactly.
				if(failureHandling && !ex.getMessage().startsWith("Replication(TimeTable) lag more than 5min")) {
					_provisionSecondarySlave(detail, newNodeIP);
				}
				else {
					throw ex;
				}
			}
		}
		else {
			_provisionSecondarySlave(detail, newNodeIP);
		}
		LOGGER.info("Completed installing Secondary slave");
	}

	@Override
	public void isSecondarySlaveOK(FailureDetail detail) throws Exception {
		isSecondarySlaveOK(detail, detail.secondarySlaves.get(0));
	}

	/**
	 * Passes only when secSlave's Master_Host equals peerIP, both replication threads report Yes,
	 * and the TimeTable lag is at most 300 seconds; every other outcome throws. It uses the
	 * configured admin DB user if present, otherwise root.
	 */
	private void isSecondarySlaveOK(FailureDetail detail, String secSlave) throws Exception {
		String user;
		String dbpassword;
		if(Configuration.isDBAdminUserPresent()) {
			user = com.zoho.conf.Configuration.getString("db."+Configuration.DBUser.ADMIN.getDB_USRN_PROPNAME());
			dbpassword = Configuration.decryptAndGet(Configuration.DBUser.ADMIN.getDB_PSWD_PROPNAME());
		}
		else {
			user = "root";
			dbpassword = Configuration.decryptAndGet("mysql-root-password");
		}
		Map<String, String> replicationStatus = DBUtil.getReplicationStatus("MYSQL", secSlave);
		String masterIP = replicationStatus.get(Configuration.REPLICATION_STATUS.Master_Host.name);
		// Exact string comparison, so a host name in place of the peer's IP counts as wrong
		// replication.
		if(!detail.peerIP.equals(masterIP)) {
			throw new Exception("Replication not happening between "+secSlave+" and "+detail.peerIP);
		}
		String IOThread = replicationStatus.get(Configuration.REPLICATION_STATUS.Slave_IO_Running.name);
		String SQLThread = replicationStatus.get(Configuration.REPLICATION_STATUS.Slave_SQL_Running.name);

		// Lag is the slave's current Unix time minus the Time column of mysql.TimeTable, so it
		// measures how stale the replicated row is. Output that is not a single integer throws
		// NumberFormatException. The password travels in MYSQL_PWD rather than on the command
		// line.
		int lag = Integer.parseInt(SASSshUtil.execute(secSlave, "export MYSQL_PWD="+GridUtil.encloseInSingleQuotes(dbpassword)+";~/mysql/bin/mysql -u" + quoteArg(user)
				+ " mysql -N -e \'select UNIX_TIMESTAMP()-Time from mysql.TimeTable\'"));

		LOGGER.info(secSlave+" Replication status (master_host,IO_thread,SQL_thread, TimeTable_lag) - ("+masterIP+","+IOThread+","+SQLThread+","+lag+")");
		if("Yes".equals(IOThread) && "Yes".equals(SQLThread)) {
			// Example: a lag of 300 passes and 301 throws; 300 seconds is the 5 minutes named in
			// the message.
			if(lag>300) {
				throw new Exception("Replication(TimeTable) lag more than 5min (Lag: "+lag+"s). Hence quiting.");
			}
			LOGGER.info("Replication OK : "+detail.peerIP+" --> "+secSlave);  
		}
		else {
			throw new Exception("Replication error in "+secSlave);
		}
	}
	
	/**
	 * Applies only to non-master failures when the failed node is still alive and secondary slaves
	 * exist; it returns early when the failed node is the last one in the chain. A failed status
	 * lookup is only logged and does not block restoration.
	 */
	@Override
	public void handlePreFailure(FailureDetail detail) throws Exception {
		if(detail.secondarySlaves.size() > 0 && detail.isFailedNodeAlive && !detail.nodeType.equals(Type.MASTER)) {
			String lastNodeIp = Cluster.getLastChainIP(detail.secondarySlaves);
			if(lastNodeIp.equals(detail.failedIP)) {
				return;
			}
			String result = null;
			try {
				Map<String, String> replicationStatus = DBUtil.getReplicationStatus("MYSQL", detail.failedIP);
				result = replicationStatus.get(Configuration.REPLICATION_STATUS.Last_SQL_Errno.name);
				LOGGER.info("Precheck - Failed IP : "+detail.failedIP+"  Last_SQL_Errno : "+result);
			}
			catch(Exception ex) {
				LOGGER.log(Level.SEVERE, "SQLError check failed ", ex);
			}
			// An empty value or "0" means the SQL thread has no error; any other code aborts the
			// restoration.
			if(result!=null && !"".equals(result) && !"0".equals(result)) {
				throw new Exception("SQL_Errorno :"+result+" in replication thread. Hence aborting restoration");
			}
		}
	}
	
	/**
	 * With no secondary slaves, a resurrectable failure restarts the failed master as a slave.
	 * Otherwise a remote-backup restore is tried, falling back to provisioning a fresh node. When
	 * the last slave failed and is alive, it is reattached to the peer. In other cases the nearest
	 * slave or the revived failed node is reattached in the chain.
	 */
	@Override
	public void handleFailure( FailureDetail detail ) throws Exception {
		
		LOGGER.info("handleFailure called with "+detail);
		
		if(detail.secondarySlaves.size() == 0){
			if (detail.isResurectable) {
				startMasterAsSlave(detail);
				return;
			}
			boolean status = false;
			// Only the text "true", ignoring case, enables this; a missing setting yields false.
			Boolean restoreFromRemoteBackup = Boolean.valueOf(Configuration.get("restoreFromRemoteBackup"));
				if(restoreFromRemoteBackup && isRemoteBackupConfigured()){
					// The backup name is the service name, a hyphen and the cluster's public IP.
					String backupFileName = Configuration.get("service_name")+"-"+detail.publicIP;
					String cmd1 = constructCmd("restoreSlaveFromRemoteBackup", detail.peerIP, backupFileName, null, null, detail.publicIP);
					try {
						SASSshUtil.execute(detail.replacementIP, cmd1, 0);
						status = true;
					} catch (Exception e) {
						LOGGER.info("Exception occured while restoring from remote backup."+e);
						status = false;
					}
				} if(!status){
					checkAndProvisionNewNode(detail, true);
				}
		}
		else if(detail.failedIP.equals(detail.lastSlaveIP)) {
			if(detail.isFailedNodeAlive) {
				// Writing replacementIP back into the detail lets later steps treat the revived
				// failed node as the replacement.
				detail.replacementIP = detail.failedIP;
				restartFailedServerAsSlave(detail.replacementIP, detail.peerIP, false, detail.publicIP);
				// Removing the file before appending leaves it holding just the public IP.
				String cmd = "rm -f ./fos/vip.txt;echo "+detail.publicIP+" >> ./fos/vip.txt";
				SASSshUtil.execute(detail.replacementIP,cmd );
			}
		}
		else {
			if(!detail.isResurectable) {
				detail.replacementIP = detail.nearestSlaveIP;
				// The nearest slave becomes the replacement, and the flag tells the script whether
				// the master was the failed node.
				restartFailedServerAsSlave(detail.replacementIP, detail.peerIP, detail.nodeType.equals(Type.MASTER), detail.publicIP);
				// vip.txt is removed on the replacement node except when the failed node was a
				// secondary slave.
				if(!detail.nodeType.equals(Type.SECONDARY_SLAVE)){
					String cmd = "rm -f ./fos/vip.txt";
					SASSshUtil.execute(detail.replacementIP,cmd);
				}
			}
			else {
				if(detail.isFailedNodeAlive) {
					detail.replacementIP = detail.failedIP;
					// The revived node is chained behind the last slave rather than the peer.
					restartFailedServerAsSlave(detail.replacementIP, detail.lastSlaveIP, detail.nodeType.equals(Type.MASTER), detail.publicIP);
					String cmd = "rm -f ./fos/vip.txt;echo "+detail.publicIP+" >> ./fos/vip.txt";
					SASSshUtil.execute(detail.replacementIP,cmd); 
				}
			}
		}
	}
	
	/**
	 * Runs the configured restart-failed-server-as-slave command on failedIp. Its positional
	 * arguments are the chain IP, quoted root password, master-failed flag, MySQL home and public
	 * IP, with replication and admin credentials exported ahead. It uses the shared resurrection
	 * timeout, and only a credential-faded copy is logged.
	 */
	private void restartFailedServerAsSlave( String  failedIp,String chainIp, boolean isMasterFailed, String publicIP) throws Exception {
		LOGGER.info("Reinstate - Chain ip "+chainIp);
		String mysql_home =(String) Type.getValue("INSTALLDIR","MYSQL")+"/mysql";
		String rootPassword=Configuration.decryptAndGet("mysql-root-password");
		String command = Configuration.get("restart-failed-server-as-slave");
		command =  Configuration.getUserCredentialAsExport(Configuration.DBUser.REPLICATION, Configuration.DBUser.ADMIN)+" " + command + " " + chainIp + " " + GridUtil.encloseInSingleQuotes(rootPassword)+" "+isMasterFailed+ " "+mysql_home+" "+publicIP;
		LOGGER.info("Command for restartFailedServerAsSlave "+ Configuration.fadeCredentials(command));
		SASSshUtil.execute(failedIp, command, Deployer.getResurrectionTimeOut());
		LOGGER.info("After Control");
	}


	/**
	 * Reads the first line of bin_log_for_master_as_slave on the peer, expected as
	 * slaveFile:masterFile:masterPos; fewer than three colon-separated fields throws
	 * ArrayIndexOutOfBoundsException. The positions are then passed to start-mysql-master-as-slave
	 * on the replacement node with an 80-minute timeout (4,800,000 ms).
	 */
	private void startMasterAsSlave(FailureDetail detail) throws Exception {

		String mysql_home =(String) Type.getValue("INSTALLDIR","MYSQL")+"/mysql";
		String bin_log_file_location = "cat "+mysql_home+"/bin_log_for_master_as_slave";
		String bin_log_details = SASSshUtil.getFirstLineOfOutput(detail.peerIP, bin_log_file_location);
		String[] bin_log=bin_log_details.split(":");

		String slave_bin_log_file=bin_log[0];
		String master_bin_log_file=bin_log[1];
		String master_bin_log_pos=bin_log[2];
		String rootPassword=Configuration.decryptAndGet("mysql-root-password");
		String command = Configuration.get("start-mysql-master-as-slave");
		String username = SASInitializer.getProp("username");
		command = Configuration.getUserCredentialAsExport(Configuration.DBUser.REPLICATION, Configuration.DBUser.ADMIN) + " " + command + " " + GridUtil.encloseInSingleQuotes(rootPassword)+" "+username+ " "+mysql_home+" "+detail.peerIP+" "+quoteArg(slave_bin_log_file)+" "+quoteArg(master_bin_log_file)+" "+quoteArg(master_bin_log_pos);
		int timeOut = 4800000;
		LOGGER.info("Command going for startMasterAsSlave "+Configuration.fadeCredentials(command));
		SASSshUtil.execute(detail.replacementIP, command, timeOut);
	}

	/**
	 * Uses the master file and position from the same peer file and runs is-mysql-repl-lag on the
	 * failed node. It returns nothing, so its result reaches isResurectable only as an exception
	 * from SASSshUtil.execute.
	 */
	private void isReplLag( FailureDetail detail ) throws Exception {

		String mysql_home =(String) Type.getValue("INSTALLDIR","MYSQL")+"/mysql";
		String bin_log_file_location = "cat "+mysql_home+"/bin_log_for_master_as_slave";
		String bin_log_details = SASSshUtil.getFirstLineOfOutput(detail.peerIP, bin_log_file_location);
		String[] bin_log=bin_log_details.split(":");

		String master_bin_log_file=bin_log[1];
		String master_bin_log_pos=bin_log[2];
		String command = Configuration.get("is-mysql-repl-lag");
		command =  command + " " + mysql_home + " " + quoteArg(master_bin_log_file)+" "+quoteArg(master_bin_log_pos);
		LOGGER.info("Command going for isReplLag "+Configuration.fadeCredentials(command));
		SASSshUtil.execute(detail.failedIP, command);
	}

	/**
	 * This method is to construct commands
	 * @param operationName
	 * @param masterIP
	 * @param backupFile
	 * @param backupServerIP
	 * @param downloadServer
	 * @param clusterIP
	 * @return
	 * @throws Exception
	 */
	private static String constructCmd( String operationName , String masterIP , String backupFile , String backupServerIP ,String downloadServer, String clusterIP ) throws Exception{

		LOGGER.info("constructCmd called with "+operationName+" "+masterIP+" "+backupFile+" "+backupServerIP);

		// A null downloadServer is replaced with the configured download server; callers pass a
		// non-null value to override it.
		if (downloadServer == null) {
			downloadServer = Configuration.getDownloadServerIP();
		}

		// The base command is the configured install script; the exports built below are prepended
		// to it.
		String command = Configuration.get("install-mysql-cmd");
		if(clusterIP != null){
			// Cluster label and group are exported in single quotes ahead of the script.
			command = "export CLUSTER_LABEL='"+Cluster.getClusterLabelForIP(clusterIP)+"';export CLUSTER_GROUP='"+Cluster.getClusterGroupNameForIP(clusterIP)+"'; "+command;
		}
		SASPersistenceUtil.getInstance();
		String id = SASPersistenceUtil.getNextSequenceValue(null)+"";
		String mysqlHome = (String) Type.getValue("INSTALLDIR","MYSQL");
		String remoteBackupFileName = null;
		// Captured before the null check below, because this operation passes a null
		// backupServerIP, which would otherwise blank backupFile.
		if(operationName.equals("restoreSlaveFromRemoteBackup")) {
			remoteBackupFileName = backupFile;
		}
		if( backupServerIP == null || backupFile == null ) {
			LOGGER.info("no backups available.....");
			backupFile = "";
			backupServerIP = "";
		}
		String rootPassword =  Configuration.decryptAndGet("mysql-root-password");
		String userpasswd = SASInitializer.getProp("password");
		String username= SASInitializer.getProp("username");
		// The script reads its arguments by position: root password, username, user password,
		// sequence id, MySQL home, operation name, then operation-specific values, so this order
		// must be kept.
		command = command+" "+GridUtil.encloseInSingleQuotes(rootPassword);
		command = command+" "+username;
		command = command+" "+GridUtil.encloseInSingleQuotes(userpasswd);
		command = command+" "+id;
		command = command+" "+mysqlHome;
		command = command+" "+operationName;
		// Only installNewMaster adds the read-only user and password, plus the restriction flag
		// when the grid configuration enables it.
		if(operationName.equals("installNewMaster"))
		{
			command = command+" "+Configuration.get("mysql-readonly-username");
			command = command+" "+GridUtil.encloseInSingleQuotes(Configuration.decryptAndGet("mysql-readonly-password"));
		if(MigrationUtil.propertyExistsInGridConf("mysql-restrictedPrivileges") && Boolean.parseBoolean(Configuration.get("mysql-restrictedPrivileges"))) {			
			command = command+" "+"restricedPrivileges";
		   }
		}
		// A null masterIP becomes the literal text null, and an empty one stays empty.
		command = command+" "+quoteArg(masterIP);
		// Remote-backup restores pass the vault server, directory, backup name, compression flag,
		// vault credentials and node password instead of the download and backup-server values.
		if(operationName.equals("restoreSlaveFromRemoteBackup")) {
			command = command+" "+Configuration.getVaultProperty("sas.vault.server.ip");
			command = command+" "+Configuration.getVaultProperty("sas.vault.server.dir");
			command = command+" "+remoteBackupFileName;
			command = command+" "+Configuration.get("compression_enabled");
			command = command+" "+Configuration.getVaultProperty("sas.vault.server.username");
			command = command+" "+GridUtil.encloseInSingleQuotes(Configuration.getVaultProperty("sas.vault.server.password"));
			command = command+" "+GridUtil.encloseInSingleQuotes(Configuration.nodePassword());
		} else {
			command = command+" "+downloadServer;
			command = command+" "+quoteArg(backupServerIP);
			command = command+" "+quoteArg(backupFile);
		}
		// DB user credentials are set with export
		command = Configuration.getUserCredentialAsExport(Configuration.DBUser.REPLICATION, Configuration.DBUser.MONITORING, Configuration.DBUser.PARALLEL_QUERY, Configuration.DBUser.ADMIN)+" "+command;
		// Credentials are faded before logging because the command carries passwords in clear
		// text.
		LOGGER.info("Cmd constructed: "+Configuration.fadeCredentials(command));
		return command;

	}

	/**
	 * Both branches act on the slave node; for a master shutdown, the master's IP is passed so the
	 * kill command can use it.
	 */
	@Override
	public void shutdownServer(String masterNodeIP, String slaveNodeIP, boolean isMasterShutdown) throws Exception {
		if ( isMasterShutdown ) {
			shutdownServer(slaveNodeIP, masterNodeIP);
		}else {
			shutdownServer( slaveNodeIP, null);
		}
	}

	private void shutdownServer( String node , String newMasterNodeIP) throws Exception {

		if ( newMasterNodeIP != null) {
			killMysqlForUpgrade(node, newMasterNodeIP);
		}else {
			killMysqlForUpgrade(node, " ");
		}
	}

	/**
	 * Substitutes every occurrence of arg1 in the configured kill-mysql-master command; replaceAll
	 * treats the pattern as a regex and the replacement specially for $ and \. A blank is
	 * substituted when there is no new master.
	 */
	private void killMysqlForUpgrade(String host,String slaveIP ) throws Exception {
		String cmd = Configuration.get("kill-mysql-master");
		cmd = cmd.replaceAll("arg1",slaveIP);
		SASSshUtil.execute(host, cmd);
	}

	/**
	 * Signals "not resurrectable" by throwing. A slave with no secondary slaves always throws. A
	 * master with no secondary slaves passes only if the replication-lag check succeeds, and any
	 * setup with secondary slaves passes without checks.
	 */
	@Override
	public void isResurectable(FailureDetail detail) throws Exception {
		if(detail.isSlave && detail.secondarySlaves.size()==0)
		{
			throw new Exception("Resurection will not be done for slave failure");
		}
		else if(detail.secondarySlaves.size() == 0){
			LOGGER.info("canResurect called with "+detail);
			isReplLag(detail);
		}
	}

	/**
	 * Runs the configured drop-database command on the given host.
	 */
	@Override
	public void deleteData(String address) throws Exception {
		String cmd = Configuration.get("drop-database");
		SASSshUtil.execute(address, cmd);
	}

	/**
	 * Delegates to the shared check with component type MYSQL and the mysqld_safe process name.
	 */
	@Override
	public void isComponentAlreadyDeployedOnNode(String masterIp,String nodeIp) throws Exception{
		super.isComponentAlreadyDeployedOnNode(masterIp, nodeIp,"MYSQL", MYSQL_PROCESS);
	}

	/**
	 * Failures are logged and swallowed, so callers never see an uninstall error.
	 */
	@Override
	public void unInstall(String address) {
		try {
			String cmd = Configuration.get("uninstall-mysql");
			SASSshUtil.execute(address, cmd);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception occured while removing mysql ",ex);
		}
	}

	/**
	 * No post-failure work is done for MySQL, whatever isOK is.
	 */
	@Override
	public void handlePostFailure(FailureDetail detail, boolean isOK) throws Exception {
	}
	
	/**
	 * True only when vault IP, directory, username, password and the compression setting are all
	 * non-empty.
	 */
	private boolean isRemoteBackupConfigured() throws Exception {
		if(!Configuration.getVaultProperty("sas.vault.server.ip").isEmpty() && !Configuration.getVaultProperty("sas.vault.server.dir").isEmpty() && !Configuration.get("compression_enabled").isEmpty() && !Configuration.getVaultProperty("sas.vault.server.username").isEmpty() && !Configuration.getVaultProperty("sas.vault.server.password").isEmpty()){
			return true;
		}
		return false;
	}
}

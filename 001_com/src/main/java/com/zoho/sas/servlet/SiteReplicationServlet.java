/*
 * Answers site-replication requests from a peer data center through one servlet entry point that
 * dispatches on the "opr" request parameter. Each request is first checked by
 * SecurityUtil.verifyPeerGACRequest. One switch case then reads its own parameters, calls
 * SiteReplicationUtil, DBUtil, the cluster monitor or SSH helpers, and prints plain key=value
 * lines. Most cases find the local cluster IP through getMgClusterIPFromRequest, which works from
 * the clusterLabel and clusterIP parameters. Exceptions are turned into errorCode and errorMessage
 * lines, and the finally block closes the writer. The WAL transfer runs on a separate thread, so
 * its reply only confirms that the lock check passed.
 */
package com.zoho.sas.servlet;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.provisioning.cluster.ClusterMonitor;
import com.adventnet.sas.security.util.SecurityUtil;
import com.adventnet.sas.signup.SASUtil;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.sas.clustermigration.MigrationJob;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.ssh.SshConfig;
import com.zoho.sas.ssh.SshExecutor;
import com.zoho.sas.util.GridUtil;
import com.zoho.sas.util.NetworkUtil;

import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Every reply, errors included, is plain text made of key=value lines written with the default
 * HTTP status, so a caller has to read the errorCode key to see a failure.
 */
public class SiteReplicationServlet extends HttpServlet {

	private ExecutorService threadExecutors = Executors.newFixedThreadPool(5);
	private static final Logger LOGGER = Logger.getLogger(SiteReplicationServlet.class.getName());
	private final String mainClustMGInfo = "Main_Cluster_MG_Info";
	private final String mainClustSlaveInfo = "Main_Cluster_Slave_Info";

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException {
		// GET goes through doPost so that both methods share the same peer verification, dispatch
		// and error mapping.
		doPost(req, res);
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException {
		PrintWriter out = null;
		try {
			out = res.getWriter();
			// Verification comes before any parameter is read. If it rejects the request, the
			// exception goes to the catch below, and a message containing "Access not allowed for
			// this host" becomes errorCode=-105.
			SecurityUtil.verifyPeerGACRequest(req);
			String opr = null;
			if ((opr = req.getParameter("opr")) == null) {
				out.println("The name of the operation was not provided in the request."); // No i18n
			}
			LOGGER.log(Level.FINE, "Operation Invoked By SiteReplication Servlet Operation Name {0}", opr); // No i18n
			// Arrow cases do not fall through, so each case ends with its block. An unrecognised
			// opr reaches the default branch, whose exception is reported as errorCode=-100.
			switch (opr) {
				case "MasterStatusCheck" -> {
					String clusterIP = req.getParameter("clusterIP"); // No i18n
					clusterIP = NetworkUtil.validateAndNormalize(clusterIP);
					String masterIP = req.getParameter("masterIP"); // No i18n
					masterIP = NetworkUtil.validateAndNormalize(masterIP);
					String currentGridClusIPForMasterStatusChk = getMgClusterIPFromRequest(req);
					// The master is worked out from the local cluster's monitor, not from the
					// masterIP the peer sent, so that the two values can be compared below.
					String actualMasterIP = getActualMasterIP(currentGridClusIPForMasterStatusChk);
					int errorCode;
					// There are three outcomes. An empty string means neither master nor slave
					// holds the cluster IP. A value equal to the caller's masterIP means nothing
					// changed. Any other value means a takeover. For example, the caller sends A
					// while the monitor finds slave B acting as master: the reply is newMasterIP=B
					// followed by returnVal=MG_MASTER_DOWN_AND_NEW_SLAVE_HAS_TAKEN_OVER.
					if ("".equals(actualMasterIP)) {
						errorCode = SiteReplicationUtil.MG_MASTER_DOWN_AND_SLAVE_IS_STILL_TAKING_OVER;
					} else if (actualMasterIP.equals(masterIP)) {
						errorCode = SiteReplicationUtil.UP;
					} else {
						errorCode = SiteReplicationUtil.MG_MASTER_DOWN_AND_NEW_SLAVE_HAS_TAKEN_OVER;
						out.println("newMasterIP=" + actualMasterIP); // No i18n
					}
					out.println("returnVal=" + errorCode); // No i18n
				}

				case "fetchMasterIP" -> {
					String cip = req.getParameter("clusterIP"); // No i18n
					cip = NetworkUtil.validateAndNormalize(cip);
					String currentGridClusIPToFetchMIP = getMgClusterIPFromRequest(req);
					String mip = getActualMasterIP(currentGridClusIPToFetchMIP);
					// When no node holds the cluster IP, getActualMasterIP returns "", so the line
					// is printed as "masterIP=" with nothing after it.
					out.println("masterIP=" + mip); //No I18N
				}

				case "push_dump" -> {
					String forCluster = req.getParameter("clusterIP"); // No i18n
					forCluster = NetworkUtil.validateAndNormalize(forCluster);
					String destIP = req.getParameter("downloadServerIP"); // No i18n
					destIP = NetworkUtil.validateAndNormalize(destIP);
					String serName = req.getParameter("serName"); //No i18n
					String drVaultEnabled = req.getParameter("drVaultEnabled"); //No i18N
					String clusterLabelToPushDump = req.getParameter("clusterLabel");
					// The four values are required, and a null or empty one aborts with all four
					// echoed in errorMessage. clusterLabel is optional and is passed through as
					// received.
					if (forCluster == null || destIP == null || serName == null || drVaultEnabled == null || "".equals(forCluster) || "".equals(destIP) || "".equals(serName) || "".equals(drVaultEnabled)) {
						throw new Exception("Insufficient parameters - (clusterIP)" + forCluster + " - (downloadServerIP)" + destIP + " - (serName)" + serName + " - (drVaultEnabled)" + drVaultEnabled); //No i18n
					}
					// Boolean.parseBoolean treats anything other than a case-insensitive "true" as
					// false, so in that case the vault IP and user stay empty strings.
					boolean drVaultEnabledBool = Boolean.parseBoolean(drVaultEnabled);
					String drVaultIP = "";
					String drVaultUser = "";
					if (drVaultEnabledBool) {
						drVaultIP = req.getParameter("drVaultIP"); // No i18n
						drVaultIP = NetworkUtil.validateAndNormalize(drVaultIP);
						drVaultUser = req.getParameter("drVaultUser"); // No i18n
						// Only null is rejected here; an empty drVaultUser still goes through to
						// the push.
						if (drVaultIP == null || drVaultUser == null) {
							throw new IllegalArgumentException("DR Vault information(drVaultIP,drVaultUser) are missing in the request, Please check."); //No i18n
						}
					}
					// The helper returns the IP on which the push was started, and that IP is
					// echoed in the message line.
					String initiatedInIP = SiteReplicationUtil.initiatePushDumpToVault(serName, forCluster, destIP, drVaultIP, drVaultUser, clusterLabelToPushDump);
					out.println("message=Push dump initiated successfully in " + initiatedInIP); //No i18n
					out.println("clusterIP=" + forCluster); //No i18n
					out.println("destIP=" + destIP); //No i18n
				}

				// Validation is the same as in push_dump, but the work goes to MigrationJob and
				// the reply also echoes the service name.
				case "dcm_pushDump" -> {
					String forCluster = req.getParameter("clusterIP"); // No i18n
					forCluster = NetworkUtil.validateAndNormalize(forCluster);
					String destIP = req.getParameter("downloadServerIP"); // No i18n
					destIP = NetworkUtil.validateAndNormalize(destIP);
					String serName = req.getParameter("serName"); //No i18n
					String drVaultEnabled = req.getParameter("drVaultEnabled"); //No i18N
					if (forCluster == null || destIP == null || serName == null || drVaultEnabled == null || "".equals(forCluster) || "".equals(destIP) || "".equals(serName) || "".equals(drVaultEnabled)) {
						throw new Exception("Insufficient parameters - (clusterIP)" + forCluster + " - (downloadServerIP)" + destIP + " - (serName)" + serName + " - (drVaultEnabled)" + drVaultEnabled); //No i18n
					}
					boolean drVaultEnabledBool = Boolean.parseBoolean(drVaultEnabled);
					String drVaultIP = "";
					String drVaultUser = "";
					if (drVaultEnabledBool) {
						drVaultIP = req.getParameter("drVaultIP"); // No i18n
						drVaultIP = NetworkUtil.validateAndNormalize(drVaultIP);
						drVaultUser = req.getParameter("drVaultUser"); // No i18n
						if (drVaultIP == null || drVaultUser == null) {
							throw new IllegalArgumentException("DR Vault information(drVaultIP,drVaultUser) are missing in the request, Please check."); //No i18n
						}
					}
					String clusterLabel = req.getParameter("clusterLabel");
					String initiatedInIP = MigrationJob.initiatePushDumpToValult(serName, forCluster, destIP, drVaultIP, drVaultUser, clusterLabel);
					out.println("message=Push dump initiated successfully in " + initiatedInIP);
					out.println("servicename=" + serName);//No i18n
					out.println("clusterIP=" + forCluster); //No i18n
					out.println("destIP=" + destIP); //No i18n
				}

				case "mgMainCluster" -> {
					LOGGER.info("Fetching Main Cluster IP");
					String mainCluster = DBUtil
							.getResult(QueryProvider.get("com.zoho.sas.servlet.SiteReplicationServlet.GetMainClusterIP"), 1); // No i18n
					out.println("mgMainCluster=" + mainCluster); // No i18n
				}

				case "getClusterDetails" -> {
					// A null argument asks for the site details as a DOM element, which is written
					// directly into the response writer as XML.
					Element node = SiteReplicationUtil.getSiteDetails(null);
					Transformer transformer = TransformerFactory.newInstance().newTransformer();
					DOMSource domsource = new DOMSource(node);
					StreamResult respStream = new StreamResult(out);
					Properties transformerProps = new Properties();
					// The output wraps a Writer, so this property only sets the encoding named in
					// the XML declaration; the response writer does the actual character encoding.
					transformerProps.setProperty("encoding", "iso-8859-1"); // No i18n
					transformerProps.setProperty("method", "xml"); // No i18n
					transformer.setOutputProperties(transformerProps);
					transformer.transform(domsource, respStream);
					LOGGER.info("Wrote the domsource to streamresult");
				}

				case "checkForWalFile" -> {
					String walPresentString = "walFilePresent";
					LOGGER.info("checking for wal file.");
					// trim() is called on the raw parameter, so a missing clusterIP or walfile
					// throws a NullPointerException, which is reported as errorCode=-100.
					String dr_cip = req.getParameter("clusterIP").trim(); // No i18n
					dr_cip = NetworkUtil.validateAndNormalize(dr_cip);
					String currentGridClusIPToChkForWLFil = getMgClusterIPFromRequest(req);
					String wal_file = req.getParameter("walfile").trim(); // No i18n
					String walFilelocation = "";
					String output = "";
					int fileExist = Integer
							.parseInt(SASSshUtil.execute(currentGridClusIPToChkForWLFil, "test -f /home/sas/postgres/walfile_to_start_transfer; echo $?").trim()); // No i18n
					if (fileExist == 0) {
						output = SASSshUtil.execute(currentGridClusIPToChkForWLFil, "cat /home/sas/postgres/walfile_to_start_transfer");
					}
					// If the marker file already names the same WAL file, the location lookup is
					// skipped and "no" is used, which forces the retry on the next timeline below.
					// Otherwise the new name is written to the marker first and then looked up.
					if (output.equals(wal_file)) {
						LOGGER.log(Level.INFO,
								"The WAL transfer info file contains the same WAL filename {0} passed from the peer DC. Possible repeated invocation (or) multiple master swaps may have occurred.",
								new Object[] { wal_file });
						walFilelocation = "no";
					} else {
						// Quote the file name for the shell so it is written literally
						String cmd = "echo \'" + wal_file.replace("'", "'\\''") + "\' > /home/sas/postgres/walfile_to_start_transfer"; // NO I18N
						SASSshUtil.execute(currentGridClusIPToChkForWLFil, cmd);
						walFilelocation = SiteReplicationUtil.checkWalFileLocation(currentGridClusIPToChkForWLFil, wal_file);
					}
					// When the file is not found, there is one retry with the timeline in the name
					// incremented. An "archive" hit on that name is reported as
					// newtimeline_archive to tell it apart from a match on the original name; any
					// other result is printed as returned.
					if (walFilelocation.equals("no")) {
						LOGGER.log(Level.INFO, "Incrementing the timeline and checking for WAL file.");
						wal_file = SiteReplicationUtil.incrementTimelineForWalFile(wal_file);
						walFilelocation = SiteReplicationUtil.checkWalFileLocation(currentGridClusIPToChkForWLFil, wal_file);
						if (walFilelocation.equals("archive")) {
							walFilelocation = "newtimeline_archive";
						}
					}
					out.println(walPresentString + "=" + walFilelocation); // No i18n
				}

				case "initiateWalTransfer" -> {
					LOGGER.fine("Received req for wal transfer");
					String drcip = req.getParameter("clusterIP"); // No i18n
					drcip = NetworkUtil.validateAndNormalize(drcip);
					String currentGridClusIPToInitiateWALTran = getMgClusterIPFromRequest(req);
					String destip = req.getParameter("destip"); // No i18n
					destip = NetworkUtil.validateAndNormalize(destip);
					String lastWalFile = req.getParameter("walfile"); // No i18n
					LOGGER.log(Level.INFO, "request received for wal transfer from {0} to {1} after the wal files {2}",
							new Object[] { currentGridClusIPToInitiateWALTran, destip, lastWalFile });
					// The mp parameter is decrypted and passed to the transfer as the destination
					// password. The server username and node password below are used for SSH into
					// the local cluster.
					String destpass = Configuration.checkAndDecrypt(req.getParameter("mp")); // No i18n
					String mc_username = Configuration.get("server-username"); // No i18n
					String password = Configuration.nodePassword(); // No i18n
					LOGGER.log(Level.INFO, "Checking lock file for wal transfer in {0}", currentGridClusIPToInitiateWALTran);
					// The lock path includes the DR cluster IP, so each DR cluster has its own
					// lock. The removeLockFile operation asks SiteReplicationUtil to clear such
					// files.
					String cipWalTransferLock = "/home/sas/postgres/data/DR_WAL_TRANSFER_IN_PROGESS_" + drcip; // No i18n
					// $? is the exit status of the test; -n drops the trailing newline
					SshConfig sshLockFileConfig = new SshConfig(currentGridClusIPToInitiateWALTran, mc_username, password, "test -e " + cipWalTransferLock + "; echo -n $?"); // No i18n
					String lockCheckOp = SshExecutor.executeCommand(sshLockFileConfig);
					int lockCheckOP = Integer.parseInt(lockCheckOp.trim());
					// An exit status of 0 means the lock file exists, so the request is refused
					// and reported as errorCode=-100 before any thread is started.
					if (lockCheckOP == 0) {
						throw new IllegalStateException("Lock File " + cipWalTransferLock + " is present in " + currentGridClusIPToInitiateWALTran + ", Check whether wal transfer process is already in progress"); // No i18n
					}
					LOGGER.log(Level.INFO, "Initiating wal file transfer from {0} to {1} in a new thread",
							new Object[] { currentGridClusIPToInitiateWALTran, destip });
					// The transfer runs on its own thread and the HTTP reply does not wait for it.
					// Failures inside run() therefore reach only the log and stderr, never the
					// caller.
					class TransferWalFiles implements Runnable {

						String sourceip = null, destip = null, drCip = null, destpass = null, lastWalFile = null;

						public TransferWalFiles(String sourceip, String destip, String drCIP, String destpass, String walFile) {
							this.sourceip = sourceip;
							this.destip = destip;
							this.destpass = destpass;
							drCip = drCIP;
							this.lastWalFile = walFile;
						}

						@Override
						public void run() {
							try {
								SiteReplicationUtil.transferWalFile(sourceip, destip, drCip, destpass, lastWalFile);
							} catch (Exception e) {
								e.printStackTrace();
								LOGGER.severe("Exception while transferring wal file from " + sourceip + " to " + destip + ", Exception " + e);
							}
						}
					}
					TransferWalFiles transferWalFile = new TransferWalFiles(currentGridClusIPToInitiateWALTran, destip, drcip, destpass, lastWalFile);
					Thread t1 = new Thread(transferWalFile);
					t1.start();
				}

				case "dbversion" -> {
					String dbDrClusterIP = req.getParameter("clusterIP"); // No i18n
					String dbType = null;
					String currentGridClusIPToGetDBVers = null;
					// If the cluster type cannot be found for the requested cluster, the lookup
					// falls back to the main cluster IP. If that second lookup also fails, the
					// exception goes to the outer catch.
					try {
						currentGridClusIPToGetDBVers = getMgClusterIPFromRequest(req);
						dbType = SASUtil.getClusterType(currentGridClusIPToGetDBVers);
					} catch (Exception e) {
						LOGGER.log(Level.INFO,
								"Unable to find the DB Type for the DR Cluster {0} . possibly invoking to provision PostgreSQL gridconfigdb clutster",
								dbDrClusterIP); // No i18n
						currentGridClusIPToGetDBVers = SiteReplicationUtil.getMainClusterIP();
						LOGGER.log(Level.INFO, "Will get DB version for Main Cluster {0}", currentGridClusIPToGetDBVers); // No i18n
						dbType = SASUtil.getClusterType(currentGridClusIPToGetDBVers);
					}

					String dbVersion = SiteReplicationUtil.getDBVersion(currentGridClusIPToGetDBVers, dbType);
					LOGGER.log(Level.INFO, "Cluster IP : {0} DB Version: {1}", new Object[] { currentGridClusIPToGetDBVers, dbVersion }); // No i18n
					out.println("db_version=" + dbVersion); // No i18n
				}

				case "removeLockFile" -> {
					String drGridCIP = req.getParameter("clusterIP");
					String currentGridClusIPToRemoveLckFil = getMgClusterIPFromRequest(req);
					LOGGER.log(Level.INFO, "Removing Lock Files in  {0}", currentGridClusIPToRemoveLckFil);
					// Nothing is printed on success, so an empty body means the call succeeded,
					// while a failure produces errorCode lines.
					SiteReplicationUtil.removeLockFilesIfExists(currentGridClusIPToRemoveLckFil, drGridCIP);
				}
				case "fetchRedisSlaveIp" -> {
					String mainGridRedisCIp = null;
					String clusterLabel = req.getParameter("clusterLabel"); // No i18n
					mainGridRedisCIp = Cluster.getClusterIPForLabel(clusterLabel);
					// Fetch the secondary slave or slave IP of the redis cluster
					String redisSlaveIp = DBUtil.getResult(QueryProvider.get("com.zoho.sas.servlet.SiteReplicationServlet.GetRedisSecSlaveOrSlaveIp", mainGridRedisCIp),
							1); // No I18N
					// A literal "null" string or an empty string from the query is treated as no
					// slave, and the value is printed unchanged.
					if (redisSlaveIp != null && !redisSlaveIp.equalsIgnoreCase("null") && !redisSlaveIp.equals("")) {
						// Skip the slave if it has been promoted to master
						boolean hasSlaveTakenOver = false;
						try {
							// A slave that has been promoted to master is dropped and reported as
							// null. If the check throws, the IP is kept as the slave.
							hasSlaveTakenOver = ClusterMonitor.hasSlaveTakenOver(mainGridRedisCIp, null, redisSlaveIp, false);
							if (hasSlaveTakenOver) {
								LOGGER.info("Seems the ip : " + redisSlaveIp + " is promoted as master, hence not using this for cross dc repl. configuration.");
								redisSlaveIp = null;
							}
						} catch (Exception excp) {
							LOGGER.info("The ip : " + redisSlaveIp + " remains as slave ip, hence using the same for cross dc repl. configuration.");
						}
					}
					out.println("redisSlaveIp=" + redisSlaveIp); // No I18N
					// Only the first row is used, and its five columns are printed in order.
					// Column 0, the category, is also used to fetch the category-level REDIS
					// config.
					List row = DBUtil.getResultAsList(QueryProvider.get("com.zoho.sas.servlet.SiteReplicationServlet.getRedisClusterInfo", mainGridRedisCIp), 5);
					if (!row.isEmpty()) {
						row = (List) row.get(0);
						out.println("redisCategory=" + row.get(0)); // No I18N
						out.println("redisShard=" + row.get(1)); // No I18N
						out.println("redisReplication=" + row.get(2)); // No I18N
						out.println("RedisMaxMemory=" + row.get(3)); // No I18N
						out.println("redisClusterLevelConfig=" + row.get(4)); // No I18N
						out.println("redisCategoryLevelConfig=" + GridUtil.fetchCategoryComponentConfig("REDIS", String.valueOf(row.get(0)), "1")); // No I18N
					}
					// The value is true only when the label's cluster IP equals the configured
					// redis-server-ip.
					out.println("isMainCluster=" + mainGridRedisCIp.equals(Configuration.get("redis-server-ip"))); // No I18N
					String result = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue", "spacedetail-shard-config"), 1); // No i18n
					// The shard config line is added only when the property has a non-empty value.
					if (result != null && !result.isEmpty()) {
						out.println("spacedetail-shard-config=" + result);
					}
				}
				case "fetchGridConfProp" -> {
					String propName = req.getParameter("propN"); // No i18n
					// propN names any grid config property. If getResult returns null, the reply
					// reads propV=null because of string concatenation.
					String propVal = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue", propName), 1); // No i18n
					out.println("propV=" + propVal);
				}

				case "dump_gen_status" -> {
					String drGridClusterIP = req.getParameter("clusterIP"); // No i18n
					String currentGridClusIPToGetDumpGenStatus = getMgClusterIPFromRequest(req);
					boolean isDumpGenInProgress = SiteReplicationUtil.isDumpGenerationIsInProgress(currentGridClusIPToGetDumpGenStatus, drGridClusterIP);
					out.println("dump_gen_status=" + isDumpGenInProgress); // No i18n
				}

				case "update_dr_masterip_in_mg" -> {
					String drClusterIP = req.getParameter("clusterIP"); // No i18n
					String currentGridClusIPToUpdateMaster = getMgClusterIPFromRequest(req);
					String newMasterIP = req.getParameter("masterIP");
					boolean updated = false;
					try {
						// A failure is audited rather than thrown, so the caller gets
						// update_dr_masterip_in_mg=false instead of an errorCode line.
						SiteReplicationUtil.replaceDRMasterIPInPeerSlavesInfoFile(currentGridClusIPToUpdateMaster, drClusterIP, newMasterIP);
						updated = true;
					} catch (Exception e) {
						APIFactory.getAuditLocal().audit("Exception while updating DR Master IP " + e.getMessage());
					}
					out.println("update_dr_masterip_in_mg=" + updated);
				}

				case "category_name" -> {
					String currentGridClusIPToFindCategName = getMgClusterIPFromRequest(req);
					out.println("category_name=" + SiteReplicationUtil.getCategoryNameForCluster(currentGridClusIPToFindCategName));
				}
				case "redisCrossDCReplStatus" -> {
					String mainRedisCIP = Cluster.getClusterIPForLabel(req.getParameter("clusterLabel")); // No i18n
					String replication = DBUtil.getResult(QueryProvider.get("com.zoho.sas.servlet.SiteReplicationServlet.getRedisClusterInfo", mainRedisCIP), 3); // No i18n
					// Replication counts as enabled only when the value parses to 1. A null value
					// gives false, and a non-numeric value throws, which ends in errorCode=-100.
					boolean response = replication != null && Integer.parseInt(replication) == 1;
					LOGGER.log(Level.INFO, "Redis Inter DC Replication for Redis clusterIp : {0} replication : {1}", new Object[] { mainRedisCIP, response }); // No i18n
					out.println("redisReplication=" + response); // No i18n
				}
				//SaSLite Operations
				case "gt_mstr_srvr_id" -> {
					// The ip parameter is passed as received, without the validateAndNormalize
					// step used by the other operations.
					out.println("master_server_id=" + SiteReplicationUtil.getServerIdForIp(req.getParameter("ip")));
				}
				case "get_cminfo_from_master" -> {
					out.println(
							"change_mas_query_values=" + SiteReplicationUtil.getChangeMasterInfoFromMaster(req.getParameter("ip"), req.getParameter("tt"), req.getParameter("hc")));
				}
				case "get_bin_log_for_master_as_slave" -> {
					out.println("master_as_slave_op=" + SiteReplicationUtil.getBinlogForMasterAsSlaveFile(req.getParameter("ip")));
				}

				case "get_saslite_compatible_version_code" -> {
					// The compatibility code is a fixed value returned without any lookup.
					out.println("compatible_version_code=1"); //No i18n
				}

				case "getClusterDetailsJSON" -> {
					LOGGER.log(Level.INFO, "Fetching ClusterDetails for Peer");
					String masterIp = null;
					// masterIp is always null here, the same argument the XML variant passes to
					// getSiteDetails.
					out.println("clusterDetails=" + SiteReplicationUtil.getSiteDetailsJSON(masterIp));
				}

				default -> throw new Exception("Unsupported operation. Check parameter passed against opr");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Problem while executing the SiteReplicationServlet operation.", e);
			// Only an access-denied message gets its own code, -105; every other exception is
			// reported as -100, with its message or "null".
			if (e.getMessage() != null && e.getMessage().contains("Access not allowed for this host")) { // No i18n
				out.println("errorCode=-105");
			} else {
				out.println("errorCode=-100");
			}
			out.println("errorMessage=" + e.getMessage());
		} finally {
			// out stays null only if getWriter itself failed, in which case there is nothing to
			// close.
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Both raw parameters are passed on, so SiteReplicationUtil decides how clusterLabel and
	 * clusterIP are resolved to the local cluster IP.
	 */
	private String getMgClusterIPFromRequest(HttpServletRequest req) throws Exception {
		return SiteReplicationUtil.getMgClusterIPFromRequest(req.getParameter("clusterLabel"), req.getParameter("clusterIP"));
	}

	/**
	 * Returns the IP currently acting as master for the cluster, or an empty
	 * string when the cluster IP is bound to neither the master nor the slave.
	 */
	private String getActualMasterIP(String clusterIP) throws Exception {
		// The empty default is what callers check to detect a takeover that is still in progress.
		String masterIP = "";
		// The monitor is built from the GVNID of the cluster IP and supplies the public, master
		// and slave IPs compared below.
		ClusterMonitor mon = new ClusterMonitor(Cluster.getGVNID(clusterIP));
		String monPublicIP = mon.getPublicIP();
		String monMasterIP = mon.getMasterIP();
		String monSlaveIP = mon.getSlaveIP();
		// The master check runs first, so when the public IP is bound to the master, the slave
		// check is never reached.
		if (ClusterMonitor.isMasterOK(monPublicIP, monMasterIP)) {
			masterIP = monMasterIP;
			LOGGER.info("ClusterIP is bounded with Master " + monMasterIP);
		} else if (ClusterMonitor.hasSlaveTakenOver(monPublicIP, monMasterIP, monSlaveIP)) {
			LOGGER.info("Master had got some problem, Slave " + monSlaveIP + " has taken over as Master.");
			masterIP = monSlaveIP;
		} else {
			LOGGER.info("Cluster IP is neither bounded with Master nor with Slave, possibly slave is still taking over as Master.");
		}
		return masterIP;
	}
}

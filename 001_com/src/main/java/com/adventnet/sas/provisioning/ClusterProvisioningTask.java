/*
 * Takes cluster provisioning requests, checks that the cluster IP and nodes are free, stores each
 * request as a named task, and schedules a one-time job that later carries the task out.
 * formClusterDetail builds a ClusterDetail from request parameters. addProvisioningTask validates
 * it through checkIfAnyProcessRunning, flattens it with toMap into the task input, and submits a
 * job whose id is the task id. init rebuilds the detail from that same input map. run then takes
 * the site-replication path when a main-grid master host is set, or calls the remote provisioning
 * API otherwise. getClusterDetail reads an existing cluster back from the database.
 */
package com.adventnet.sas.provisioning;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.provisioning.cluster.Deployer;
import com.adventnet.sas.provisioning.cluster.DeployerInterface;
import com.adventnet.sas.provisioning.sitereplication.DRClusterProvisioner;
import com.adventnet.sas.server.GridNode;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.util.NetworkUtil;
import com.zoho.scheduler.JobScheduler;
import com.zoho.scheduler.OneTimeJob;
import com.zoho.scheduler.SGSchedulePopulator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class which manages cluster provisioning. The provisioning details are
 * persisted as a task.
 */
public class ClusterProvisioningTask extends ZacTask {

    /**
     * Task name passed to ZacTask.getTask and addTask; paired with the cluster public IP, it
     * identifies this task.
     */
    public static final String NAME = "addCluster";

    private static final Logger LOGGER = Logger.getLogger(ClusterProvisioningTask.class.getName());

    /**
     * Detail this task provisions. It is null until init fills it from the input map; run and
     * abortTask both read it.
     */
    private ClusterDetail cd = null;
    /**
     * These three keys appear in the task input map and in the misc properties or fields that init
     * fills from it.
     */
    private static final String DBVERSION_TO_INSTALL = "dbversion_to_install";
    private static final String CLUSTER_LABEL_PARAM = "cluster_label";
    private static final String MG_CLUSTER_IP_PARAM = "mgcluster_ip";

    /**
     * Scheduler entry point. jobID is the task id, because addProvisioningTask builds the job from
     * getTaskId. Every exception is caught at the end and recorded as FAILED instead of
     * propagating, so the task state is the only place a failure shows.
     */
    @Override
    public void run(long jobID) throws Exception {
	try {
	    setTaskId(jobID);
	    loadTaskInfo();
	    updateTaskState(TASK_STATE.RUNNING, "Started");

	    // Only the MYSQL/POSTGRES branches of init and formClusterDetail store mg_master_host. A
	    // REDIS detail therefore yields null here and takes the usual path.
	    String mgClusterIP = cd.getMiscDetails().getProperty("mg_master_host");

	    // Sets the status to a one-element list holding "1", using an anonymous ArrayList subclass
	    // with an instance initializer.
	    cd.setStatus(new ArrayList<String>() {
		{
		    add("1");
		}
	    });

	    // A non-empty main-grid master host selects provisioning of a site-replication cluster
	    // instead of a normal one.
	    if (mgClusterIP != null && ! mgClusterIP.isEmpty()) {
		CheckForDumpTask task = null;
		try {
		    LOGGER.log(Level.INFO, "Initiating DR Provision cluster with Main Cluster IP " + mgClusterIP);
		    Long clusterID = null;
		    // A fresh request runs the initializer, which creates the cluster and returns its id.
		    // If a provisioning for this public IP is already in progress, the step is skipped.
		    // clusterID is then still null, and the next check looks it up from the grid with the
		    // configured server user name.
		    if (!SiteReplicationUtil.isProvisionInProgress(cd.publicIP)) {
			LOGGER.log(Level.INFO, "New DR cluster provisioning, Will initiate dump generation ");
			DRClusterInitializer prov = new DRClusterInitializer(cd, true);
			clusterID = prov.initializeAndGetClusterID();
		    }
		    if (clusterID == null) {
			clusterID = GridNode.getAccountID(cd.publicIP, Configuration.get("server-username"));
		    }
		    // The INITIALIZED step ordinal is recorded before the dump check starts, so progress
		    // shows that setup finished even if the dump step fails.
		    updateStep(DRClusterProvisioner.DR_CLUSTER_PROVISIONING_STEPS.INITIALIZED.ordinal());

		    LOGGER.log(Level.INFO, "Cluster ID for the cluster " + cd.publicIP + " is " + clusterID);
		    task = new CheckForDumpTask(clusterID, cd, true);
		    task.invoke();
		    LOGGER.log(Level.INFO, "Cluster provisioning completed for the cluster " + cd.publicIP);
		}
		catch (Exception e) {
		    String excpMsg = "Exception occured while Provision DR Cluster " + cd.publicIP + " : " + e.getMessage();
		    LOGGER.log(Level.SEVERE, excpMsg, e);
		    APIFactory.getAuditLocal().audit(excpMsg);
		    DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.DeleteClusterIp", cd.publicIP));
		    throw new Exception(e);
		}
		finally {
		    if (task == null) {
			//To make sure that we're deleting it from DR Cluster Provisioning table
			task = new CheckForDumpTask(null, cd, false);
		    }
		    // Runs on success and on failure alike, so the DR provisioning entry is removed
		    // whichever way the try block ended.
		    task.deleteEntryFromDRClusterProvision();
		}
	    }
	    else {
		//Usual cluster provisioning
		provisionCluster(cd);
	    }

	    // Reached only when the chosen provisioning path returned normally.
	    updateTaskState(TASK_STATE.COMPLETED, "Completed");
	}
	catch (Exception ex) {
	    LOGGER.log(Level.SEVERE, "Provision cluster failed!", ex);
	    // Credentials are faded from the exception message before it is stored as the task's state
	    // text.
	    updateTaskState(TASK_STATE.FAILED, "Failed due to " + Configuration.fadeCredentials(ex.getMessage()));
	}
    }

    /**
     * Finds the provisioning details for a cluster. The provisioning details
     * includes the cluster type, IP address of nodes and secondary slaves.
     *
     * @param cip
     * @return
     * @throws Exception
     */
    protected static ClusterDetail getClusterDetail(String cip) throws Exception {
	NetworkUtil.validateAndNormalize(cip);
	// The query is narrowed to the MYSQL, POSTGRES and REDIS metadata names. Only the exact value
	// REDIS selects the Redis branch; any other result, including null, goes to the relational
	// branch.
	String sql = QueryProvider.get("com.adventnet.sas.ds.SASDataSource.getApplicationMetaDataNameFromClusterIP", cip) + " and NAME in ('MYSQL','POSTGRES','REDIS')";
	String ctype = DBUtil.getResult(sql, 2);
	ClusterDetail cd = null;
	//if ctype = REDIS do this else the below
	if ("REDIS".equals(ctype)) {
	    cd = new ClusterDetail();
	    cd.publicIP = cip;
	    // The Redis branch finds its monitoring id by filtering the Redis monitoring jobs on
	    // ADDRESS equal to cip. Type, secondary slaves and node addresses are then all read for
	    // that id.
	    Long gvnID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.GetRedisClusterMonitoringJobs") + " where ADDRESS='" + cip + "'");
	    sql = QueryProvider.get("com.adventnet.sas.provisioning.cluster.RedisClusterMonitor.GetTypeForRedisClusterMonitor", gvnID);
	    cd.setType(DBUtil.getResults(sql, 1));

	    sql = QueryProvider.get("com.adventnet.sas.provisioning.cluster.RedisClusterMonitor.GetSecSlaveForRedisClusterMonitor", gvnID);
	    cd.secondarySlaves = DBUtil.getResults(sql, 1);

	    sql = QueryProvider.get("com.adventnet.sas.provisioning.cluster.RedisClusterMonitor.GetDataForRedisClusterMonitor", gvnID);

	    Connection connection = RelationalAPI.getInstance().getConnection();
	    Statement stmt = null;
	    ResultSet result = null;
	    try {
		stmt = connection.createStatement();
		result = stmt.executeQuery(sql);
		// Columns 3 and 4 of the first row give the master and slave IP. With no row they stay
		// unset, whereas the relational branch below throws.
		if (result.next()) {
		    cd.masterIP = result.getString(3);
		    cd.slaveIP = result.getString(4);
		}
	    }
	    finally {
		// Runs in finally, so the result set, statement and connection are closed even when the
		// query throws.
		DBUtil.safeClose(result, stmt, connection);
	    }
	}
	else {
	    cd = new ClusterDetail();
	    cd.publicIP = cip;
	    // The relational branch takes its id from the Cluster GetGVNID query for cip. The same
	    // three lookups as the Redis branch follow, using the ClusterMonitor queries.
	    Long gvnID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.GetGVNID", cip));
	    sql = QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.GetTypeForClusterMonitor", gvnID);
	    cd.setType(DBUtil.getResults(sql, 1));

	    sql = QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.GetSecSlaveForClusterMonitor", gvnID);
	    cd.secondarySlaves = DBUtil.getResults(sql, 1);

	    sql = QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.GetDataForClusterMonitor", gvnID);

	    Connection connection = RelationalAPI.getInstance().getConnection();
	    Statement stmt = null;
	    ResultSet resultSet = null;
	    try {
		stmt = connection.createStatement();
		resultSet = stmt.executeQuery(sql);
		if (resultSet.next()) {
		    cd.masterIP = resultSet.getString(3);
		    cd.slaveIP = resultSet.getString(4);
		}
		else {
		    throw new Exception("Empty result for query: com.adventnet.sas.provisioning.cluster.ClusterMonitor.GetDataForClusterMonitor");
		}
	    }
	    finally {
		DBUtil.safeClose(resultSet, stmt, connection);
	    }
	}
	return cd;
    }

    /**
     * An abort is accepted only from FAILED; any other state throws. It is still refused when the
     * public, slave, master or first secondary slave address is already registered in the grid.
     * Those nodes were added by provisioning, so the exception lists them, and the task is marked
     * ABORTED only when none is found.
     */
    @Override
    protected void abortTask() throws Exception {
	if (getTaskState() == TASK_STATE.FAILED) {
	    List<String> ips = new ArrayList();
	    ips.add(cd.publicIP);
	    ips.add(cd.slaveIP);
	    ips.add(cd.masterIP);
	    // Only the first secondary slave is checked, because init and toMap carry at most one.
	    if (cd.secondarySlaves.size() > 0) {
		ips.add(cd.secondarySlaves.get(0).toString());
	    }
	    List<String> provisionedIPs = new ArrayList();
	    for (String ip : ips) {
		if (GridNode.doesAddressExist(ip)) {
		    provisionedIPs.add(ip);
		}
	    }
	    if (provisionedIPs.size() > 0) {
		throw new Exception("Nodes " + provisionedIPs + " are added to grid. Hence could not abort the task");
	    }
	    updateTaskState(TASK_STATE.ABORTED, "Aborted successfully");
	}
	else {
	    throw new Exception("Couldn't abort cluster provisioning task");
	}
    }

    /**
     * Builds a display name from the type list and calls the remote provisioning API. The audit
     * message is written only after that call returns. For example, [MYSQL, BACKUP] becomes
     * "MySQL, Backup" once names are recased and the brackets removed.
     */
    public static void provisionCluster(ClusterDetail cd) throws Exception {
	LOGGER.info("Request to provison : " + cd + " - secondary slave : " + cd.secondarySlaves);
	String clusterType = cd.getType().toString().replace("MYSQL", "MySQL").replace("POSTGRES", "Postgres").replace("BACKUP", "Backup").replace("[", "").replace("]", "");
	String statusMsg = clusterType + " cluster added successfully." + " (Cluster IP: " + cd.publicIP + ", Master IP: " + cd.masterIP + ", Slave IP: " + cd.slaveIP + ", SecSlave : " + cd.secondarySlaves + ")";
	// The transaction timeout is set to 1800 before the remote provisioning calls below.
	DataAccess.getTransactionManager().setTransactionTimeout(1800);
	// Any type list containing REDIS takes the Redis call, passing true. Every other list goes to
	// the relational provisionCluster.
	if (cd.getType().contains("REDIS")) {
	    APIFactory.getProvisioningRemote().provisionRedisCluster(cd, true);
	}
	else {
	    APIFactory.getProvisioningRemote().provisionCluster(cd);
	    LOGGER.log(Level.INFO, "New db cluster {0} added in all jvm", cd.publicIP);
	}
	APIFactory.getAuditLocal().audit(statusMsg);
    }

    /**
     * Rebuilds cd from the input map, whose keys are the ones toMap writes. The type list decides
     * which misc properties are copied. MYSQL or POSTGRES copies db_cluster_type always and the
     * optional keys only when present. REDIS copies memory and category. Any other type leaves the
     * misc details unset.
     */
    @Override
    public void init() throws Exception {
	List<String> type = (List<String>) input.get("clusterType");
	cd = new ClusterDetail((String) input.get("clusterIp"), (String) input.get("masterIp"), (String) input.get("slaveIp"), type, new ArrayList());
	// A null or empty secondary slave is skipped, so the list stays empty instead of holding a
	// blank address.
	if (!"".equals(input.get("secslaveip")) && input.get("secslaveip") != null) {
	    cd.secondarySlaves.add(input.get("secslaveip"));
	}
	if (type.contains("MYSQL") || type.contains("POSTGRES")) {
	    Properties misc_prop = new Properties();
	    misc_prop.put("db_cluster_type", input.get("db_cluster_type"));
	    if (input.containsKey(DBVERSION_TO_INSTALL)) {
		misc_prop.put(DBVERSION_TO_INSTALL, input.get(DBVERSION_TO_INSTALL));
	    }
	    if (input.containsKey("mg_master_host")) {
		misc_prop.put("mg_master_host", input.get("mg_master_host"));
		// dump_filename is kept only together with mg_master_host, the same rule formClusterDetail
		// applies.
		if (input.containsKey("dump_filename")) {
		    misc_prop.put("dump_filename", input.get("dump_filename"));
		}
	    }
	    if (input.containsKey(CLUSTER_LABEL_PARAM)) {
		cd.clusterLabel = (String) input.get(CLUSTER_LABEL_PARAM);
	    }
	    if (input.containsKey(MG_CLUSTER_IP_PARAM)) {
		cd.mgPublicIP = (String) input.get(MG_CLUSTER_IP_PARAM);
	    }
	    if (input.containsKey("cluster_specific_prop")) {
		LOGGER.log(Level.INFO, "Adding cluster_specific_prop to Misc Properties for Cluster: {0} with value: {1}", new Object[]{cd.publicIP, input.get("cluster_specific_prop")});
		misc_prop.put("cluster_specific_prop", input.get("cluster_specific_prop"));
	    }

	    if (input.containsKey("dataspaceCreationStatus")) {
		misc_prop.put("dataspaceCreationStatus", input.get("dataspaceCreationStatus"));
	    }
	    cd.setMiscDetails(misc_prop);
	    LOGGER.info("Cluster Addition " + misc_prop);
	}
	else if (type.contains("REDIS")) {
	    if (input.containsKey(CLUSTER_LABEL_PARAM)) {
		cd.clusterLabel = (String) input.get(CLUSTER_LABEL_PARAM);
	    }
	    Properties mis_prop = new Properties();
	    mis_prop.put("RedisMaxMemory", input.get("RedisMaxMemory"));
	    mis_prop.put("redisCategory", input.get("redisCategory"));
	    if (input.get("redisReplication") != null) {
		mis_prop.put("redisReplication", input.get("redisReplication"));
	    }
	    if (input.get("redisVersion") != null) {
		mis_prop.put("redisVersion", input.get("redisVersion"));
	    }
	    cd.setMiscDetails(mis_prop);
	}
	LOGGER.info("Cluster Addition : " + cd);
    }

    private static boolean isEmpty(String value) {
	return value == null || "".equals(value);
    }

    /**
     * return true if the cluster details are equal.
     *
     * @param cd one detail
     * @param cd1 another detail with which equality is checked
     * @return the equality result
     */
    private static boolean isEqual(ClusterDetail cd, ClusterDetail cd1) {

	// The public, master and slave IPs must be equal, and the secondary slave lists must have the
	// same size with every entry of cd1 found in cd; order is ignored. For example, [a,b] against
	// [b,a] is equal. With cd=[a,b] and cd1=[a,a], the result is true because both a's are found.
	if (cd.publicIP.equals(cd1.publicIP) && cd.masterIP.equals(cd1.masterIP) && cd.slaveIP.equals(cd1.slaveIP) && cd.secondarySlaves.size() == cd1.secondarySlaves.size()) {
	    for (Object ip : cd1.secondarySlaves) {
		if (!cd.secondarySlaves.contains(ip)) {
		    LOGGER.fine("Sec slave mismatch : " + ip);
		    return false;
		}
	    }
	    return true;
	}
	else {
	    return false;
	}
    }

    /**
     * Reuses an existing task for the same cluster IP when its detail is equal and it is not
     * ABORTED, after stale tasks are terminated. Otherwise it checks the nodes outside any
     * transaction. Then, in one transaction, it stores the task and submits a job that starts 1000
     * ms later. Any failure rolls back and is rethrown.
     */
    public static ClusterProvisioningTask addProvisioningTask(ClusterDetail cd) throws Exception {
	ClusterProvisioningTask task = null;
	task = (ClusterProvisioningTask) ZacTask.getTask(ClusterProvisioningTask.NAME, cd.publicIP);
	boolean duplicateReq = false;
	if (task != null) {
	    terminateStaleTask(task);
	    //check if the parameter is same only then return the existing task
	    duplicateReq = isEqual(task.cd, cd);
	    if (duplicateReq && task.getTaskState() != TASK_STATE.ABORTED) {
		return task;
	    }
	}
	try {
	    checkIfAnyProcessRunning(cd);
	    SASPersistenceUtil.beginTransaction();
	    task = (ClusterProvisioningTask) ZacTask.addTask(ClusterProvisioningTask.NAME, cd.publicIP, toMap(cd));
	    // The job id is the task id, which is how run later receives the id to load. A timeout of
	    // -1 is set on the job's transaction.
	    OneTimeJob onetimejob = new OneTimeJob(task.getTaskId(), ClusterProvisioningTask.class.getName(), System.currentTimeMillis() + 1000L);
	    onetimejob.setTransactionTimeout(-1);
	    JobScheduler.getInstance(SGSchedulePopulator.getSASDefaultQueue()).submitOneTimeJob(onetimejob);
	    SASPersistenceUtil.commitTransaction();
	    return task;
	}
	catch (Exception ex) {
	    SASPersistenceUtil.rollback();
	    LOGGER.log(Level.SEVERE, "Exception occured while addingCluster provisioning Task : ", ex);
	    throw ex;
	}
    }

    /**
     * Each parameter's first array value is used. clusterType is split on commas, and a token
     * longer than MYSQL that starts with it is split into type and version. For example,
     * "MYSQL8.0,BACKUP" gives types [MYSQL, BACKUP] and version "8.0"; if several tokens carry a
     * version, the last one wins.
     */
    public static ClusterDetail formClusterDetail(Map<String, String[]> paramVsValue) throws Exception {
	ClusterDetail cd = new ClusterDetail();
	// requireNonNull checks the first array element, so the parameter key itself must be present
	// for the indexing to succeed.
	cd.publicIP = Objects.requireNonNull(paramVsValue.get("clusterIp")[0], "clusterIp is mandatory");
	List<String> type = new ArrayList<String>();
	String dbVersion = null;
	for (String t : paramVsValue.get("clusterType")[0].split(",")) {
	    if (t.startsWith("MYSQL") && t.length() > "MYSQL".length()) {
		type.add("MYSQL");
		dbVersion = t.substring("MYSQL".length());
	    }
	    else {
		type.add(t);
	    }
	}
	cd.setType(type);

	cd.masterIP = Objects.requireNonNull(paramVsValue.get("masterIp")[0], "masterIp is mandatory");
	cd.slaveIP = Objects.requireNonNull(paramVsValue.get("slaveIp")[0], "slaveIp is mandatory");
	String secSlave = paramVsValue.get("secslaveip") == null ? null : paramVsValue.get("secslaveip")[0];
	if (secSlave != null && !"".equals(secSlave)) {
	    cd.secondarySlaves.add(secSlave);
	}
	// A missing clusterName becomes "Default" and a blank one becomes "default". The value serves
	// as db_cluster_type or as the Redis category.
	String clusterName = paramVsValue.get("clusterName") == null ? "Default" : paramVsValue.get("clusterName")[0];
	if (clusterName.trim().length() == 0) {
	    clusterName = "default";
	}
	if (type.contains("MYSQL") || type.contains("POSTGRES")) {
	    Properties misc_prop = new Properties();
	    misc_prop.put("db_cluster_type", clusterName);
	    if (dbVersion != null) {
		misc_prop.put(DBVERSION_TO_INSTALL, dbVersion);
	    }
	    String mainGridMasterIP = paramVsValue.get("mg_master_host") == null ? null : paramVsValue.get("mg_master_host")[0];
	    if (mainGridMasterIP != null && !mainGridMasterIP.isEmpty()) {
		misc_prop.put("mg_master_host", mainGridMasterIP);
		String dumpFileName = paramVsValue.get("dump_filename") == null ? null : paramVsValue.get("dump_filename")[0];
		if (dumpFileName != null && !dumpFileName.isEmpty()) {
		    misc_prop.put("dump_filename", dumpFileName);
		}
	    }
	    String clusterSpecificDBUrlProp = paramVsValue.get("cluster_specific_prop") == null ? null : paramVsValue.get("cluster_specific_prop")[0];
	    if (clusterSpecificDBUrlProp != null && !clusterSpecificDBUrlProp.isEmpty()) {
		// cluster_specific_prop arrives URL-safe Base64 encoded. It is decoded with the platform
		// default charset before it is stored.
		clusterSpecificDBUrlProp = new String(Base64.getUrlDecoder().decode(clusterSpecificDBUrlProp));
		LOGGER.log(Level.INFO, "Assigning CLUSTER_SPECIFIC_DBURL_PROP as {0}", clusterSpecificDBUrlProp);
		misc_prop.put("cluster_specific_prop", clusterSpecificDBUrlProp);
	    }

	    String clusterLabel = paramVsValue.get("cluster_label") == null ? null : paramVsValue.get("cluster_label")[0];
	    if (clusterLabel != null) {
		LOGGER.log(Level.INFO, "Assigning the cluster label as {0}", clusterLabel);
		cd.clusterLabel = clusterLabel;
	    }
	    String mgPublicIP = paramVsValue.get(MG_CLUSTER_IP_PARAM) == null ? null : paramVsValue.get(MG_CLUSTER_IP_PARAM)[0];
	    if (mgPublicIP != null) {
		LOGGER.log(Level.INFO, "Assigning MG cluster IP {0}", mgPublicIP);
		cd.mgPublicIP = mgPublicIP;
	    }
	    String dsCreationStatus = Objects.isNull(paramVsValue.get("dataspaceCreationStatus")) ? null : paramVsValue.get("dataspaceCreationStatus")[0];
	    // The dataspace creation status is stored only when it is exactly "true" or "false"; any
	    // other value is dropped.
	    if (Objects.nonNull(dsCreationStatus) && (dsCreationStatus.equals("true") || dsCreationStatus.equals("false"))) {
		LOGGER.log(Level.INFO, "Assigning Dataspace Creation Status as {0}", dsCreationStatus);
		misc_prop.put("dataspaceCreationStatus", dsCreationStatus);
	    }

	    cd.setMiscDetails(misc_prop);
	    LOGGER.log(Level.INFO, "Cluster Addition {0}", misc_prop);
	}
	else if (type.contains("REDIS")) {
	    String clusterLabel = paramVsValue.get("cluster_label") == null ? null : paramVsValue.get("cluster_label")[0];
	    if (clusterLabel != null) {
		LOGGER.log(Level.INFO, "Assigning the cluster label as {0}", clusterLabel);
		cd.clusterLabel = clusterLabel;
	    }
	    // Missing Redis memory and version become empty strings, so the Properties put calls below
	    // never receive null.
	    String maxMem = paramVsValue.get("maxMemory") == null ? "" : paramVsValue.get("maxMemory")[0];
	    String redisVersion = paramVsValue.get("redisVersion") == null ? "" : paramVsValue.get("redisVersion")[0];
	    Properties mis_prop = new Properties();
	    mis_prop.put("RedisMaxMemory", maxMem);
	    mis_prop.put("redisVersion", redisVersion);
	    mis_prop.put("redisCategory", clusterName);
	    if (paramVsValue.get("redisReplication") != null) {
		mis_prop.put("redisReplication", paramVsValue.get("redisReplication")[0]);
	    }
	    cd.setMiscDetails(mis_prop);
	}
	return cd;
    }

    /**
     * Flattens cd into the task input with the keys init reads back. Only the first secondary
     * slave is kept. stringPropertyNames lists only entries whose key and value are both Strings,
     * so other misc values are not copied.
     */
    private static Map<String, Object> toMap(ClusterDetail cd) {
	Map<String, Object> input = new HashMap<String, Object>();
	input.put("clusterIp", cd.publicIP);
	input.put("masterIp", cd.masterIP);
	input.put("slaveIp", cd.slaveIP);
	input.put("clusterType", cd.getType());
	input.put(CLUSTER_LABEL_PARAM, cd.clusterLabel);
	input.put(MG_CLUSTER_IP_PARAM, cd.mgPublicIP);
	if (cd.secondarySlaves.size() > 0) {
	    input.put("secslaveip", cd.secondarySlaves.get(0));
	}
	if (cd.getMiscDetails() != null) {
	    for (String key : cd.getMiscDetails().stringPropertyNames()) {
		input.put(key, cd.getMiscDetails().get(key));
	    }
	}
	return input;
    }

    /**
     * Checks whether the cluster is provisionable. This is checking whether the
     * nodes of the cluster are not used anywhere else and also there is no
     * process running on any of the cluster.
     *
     * @throws Exception
     */
    public static void checkIfAnyProcessRunning(ClusterDetail cd) throws Exception {
	// On a slave grid, a single MYSQL or POSTGRES type is checked as a chain. Master is checked
	// against the main-grid master, slave against master, and secondary slave against slave. Nodes
	// already deployed are skipped. Every other case checks the cluster IP and every node
	// outright.
	List type = cd.getType();

	//On a slave grid, nodes that already have the component deployed are skipped; the process running check happens only for the nodes not deployed yet.
	DeployerInterface deployer = Deployer.getProxy(type);

	if (SiteReplicationUtil.isSlaveGrid() && type.size() == 1 && (type.get(0).equals("MYSQL") || type.get(0).equals("POSTGRES"))) {
	    String mgMasterIP = null;
	    if (cd.getMiscDetails() != null) {
		mgMasterIP = cd.getMiscDetails().getProperty("mg_master_host");
	    }
	    checkIfNodeIsProvisionable(cd, deployer, mgMasterIP, cd.masterIP, "Master");
	    checkIfNodeIsProvisionable(cd, deployer, cd.masterIP, cd.slaveIP, "Slave");
	    if (cd.secondarySlaves.size() > 0) {
		checkIfNodeIsProvisionable(cd, deployer, cd.slaveIP, (String) cd.secondarySlaves.get(0), "SecSlave");
	    }
	}
	else {
	    checkClusterIP(cd.publicIP);

	    checkIsProvisionable(cd.masterIP, cd.getType());
	    checkIsProvisionable(cd.slaveIP, cd.getType());
	    if (cd.secondarySlaves.size() > 0) {
		checkIsProvisionable((String) cd.secondarySlaves.get(0), cd.getType());
	    }
	}
    }

    /**
     * masterIP is the node before nodeIP in the chain. The cluster IP is checked only when the
     * master itself still needs deploying.
     */
    private static void checkIfNodeIsProvisionable(ClusterDetail cd, DeployerInterface deployerInterface, String masterIP, String nodeIP, String nodeType) throws Exception {
	if (!Deployer.isComponentAlreadyDeployedOnNode(deployerInterface, masterIP, nodeIP)) {
	    if (nodeType.equals("Master")) {
		checkClusterIP(cd.publicIP);
	    }
	    checkIsProvisionable(nodeIP, cd.getType());
	    LOGGER.log(Level.INFO, "{0} node - {1} is not deployed yet and it is provisionable.", new Object[]{nodeType, nodeIP});
	}
    }

    /**
     * Both short overloads run the full process check, with excludeProcessCheck false.
     */
    public static void checkIsProvisionable(String ip) throws Exception {
	checkIsProvisionable(ip, null);
    }

    public static void checkIsProvisionable(String ip, List type) throws Exception {
	boolean excludeProcessCheck = false;
	checkIsProvisionable(ip, type, excludeProcessCheck);
    }

    /**
     * An empty ip is rejected. With the process check on, it first asks the download server
     * whether runner.sh supports getRunningProcesses, and only then runs the configured command on
     * the node; any non-blank output rejects the node. With the check excluded, a grid address is
     * rejected unless the free node list includes it.
     */
    public static void checkIsProvisionable(String ip, List type, boolean excludeProcessCheck) throws Exception {
	NetworkUtil.validate(ip);
	if (ip != null && ip.isEmpty()) {
	    throw new Exception("IP should be given explicitly");
	}
	if (!excludeProcessCheck) {
	    String masterIp = Configuration.getDownloadServerIP();
	    // "x`grep …`" differs from "x" only when grep printed something, and echo $? prints that
	    // test's exit status.
	    String checkCompatibilityOfRunnerDotSh = "test \"x`grep getRunningProcesses /home/sas/backup/provisioning/runner.sh`\" != \"x\" ;  echo $?";
	    String command = SASSshUtil.execute(masterIp, checkCompatibilityOfRunnerDotSh);
	    if (command.trim().equals("0")) {   //If the grep command gives success: 0
		String result = SASSshUtil.execute(ip, Configuration.get("get-running-processes-cmd"));
		String messageSuffix = " process(es) running";
		if (!result.trim().isEmpty()) {
		    throw new Exception("Cannot use node:  " + ip + " - " + result + " " + messageSuffix);
		}
	    }
	}
	else {
	    if (GridNode.doesAddressExist(ip) && !DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.GetFreeNodeDetails", " and GridAddress.ADDRESS='" + ip + "'"))) {
		throw new Exception("IP : " + ip + " is not a free node. Hence could not use it.");
	    }
	}
    }

    /**
     * True when the address is known to the grid but is absent from the free public IPs.
     */
    public static boolean isClusterIPAdded(String cip) throws Exception {
	NetworkUtil.validateAndNormalize(cip);
	if (GridNode.doesAddressExist(cip) && !DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.GetFreePublicIps") + " and ADDRESS='" + cip + "'")) {
	    return true;
	}
	return false;
    }

    public static void checkClusterIP(String cip) throws Exception {
	String msg = "Cannot use cluster IP. " + cip + " is already in use.";
	NetworkUtil.validateAndNormalize(cip);
	if (isClusterIPAdded(cip)) {
	    throw new Exception(msg);
	}
	// A cluster IP that answers within the 10000 timeout is treated as in use, with the same
	// message as a registered one.
	if (NetworkUtil.isReachable(cip, 10000)) {
	    throw new Exception(msg);
	}
    }

    /**
     * returns true if the cluster has the given node
     *
     * @param clusterIP
     * @param nodeIP
     * @return the result of the checking
     * @throws Exception
     */
    public static boolean doesClusterHasNode(String clusterIP, String nodeIP) throws Exception {
	ClusterDetail cd = getClusterDetail(clusterIP);
	String lastSlave = null;
	if (cd.secondarySlaves.size() == 0) {
	    lastSlave = cd.slaveIP;
	}
	else {
	    lastSlave = (String) cd.secondarySlaves.get(cd.secondarySlaves.size() - 1);
	}
	// A node belongs to the cluster when it equals the master, the slave or any secondary slave
	// read by getClusterDetail.
	return cd.masterIP.equals(nodeIP) || cd.slaveIP.equals(nodeIP) || cd.secondarySlaves.contains(nodeIP);
    }

    public static void changeClusterName(String cip, String cName) throws Exception {
	// Delegates the rename to the remote provisioning API.
	APIFactory.getProvisioningRemote().changeClusterName(cip, cName);
    }

    /**
     * Does nothing at present.
     *
     * @param cip
     * @return always null
     * @throws Exception
     */
    public static String removeCluster(String cip) throws Exception {
	return null;
    }
}

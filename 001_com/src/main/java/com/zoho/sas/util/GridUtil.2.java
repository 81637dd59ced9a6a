package com.zoho.sas.util;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.ClusterProvisioningTask;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.server.GridNode;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.cache.cg.CGCache;
import com.zoho.conf.Configuration;
import com.zoho.sas.bulkimpexp.cluster.InstallClusterSpecificMeta;
import com.zoho.scheduler.HTTPRequestInvoker;
import com.zoho.scheduler.HandShake;
import com.zoho.scheduler.SGSchedulePopulator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class GridUtil {

  private static final Logger LOGGER = Logger.getLogger(GridUtil.class.getName());

  // Disables all schedule jobs that are related to a specific cluster.
  public static String disableClusterSpecificSchedules(Map<String, String[]> paramsVsValue) throws Exception {
    // The key must be present: requireNonNull only covers a null first value, and a missing key
    // fails earlier with a NullPointerException that escapes uncaught.
    String clusterIP = Objects.requireNonNull(paramsVsValue.get("clusterIp")[0], "clusterIp is mandatory");
    String dbType = Objects.requireNonNull(paramsVsValue.get("clusterType")[0], "clusterType is mandatory");
    LOGGER.info("Request to delete cluster: " + clusterIP + " - Type: " + dbType);
    String audit_type = "Disable SAS schedules";
    APIFactory.getAuditLocal().audit("Request to disable jobs for " + dbType
      + " cluster: " + clusterIP, clusterIP, audit_type);
    // This stays null unless a check below sets it before throwing. The catch then uses the
    // specific text when set, and a generic message otherwise.
    String failure_audit = null;

    try {
      if (!"MYSQL".equals(dbType) && !"POSTGRES".equals(dbType)) {
        // This exception leaves failure_audit null, so the caller receives the generic message
        // rather than this text.
        throw new Exception("Cluster deletion not supported for : " + dbType);
      }

      if (!ClusterProvisioningTask.isClusterIPAdded(clusterIP)) {
        failure_audit = "Cluster: " + clusterIP + " not yet provisionsed.";
        throw new Exception(failure_audit);
      }

      // Fail if its a main cluster
      if (clusterIP.equals(
        com.adventnet.sas.provisioning.Configuration.get("mainclusterip")
      )) {
        failure_audit = "Main cluster can not be disabled";
        throw new Exception(failure_audit);
      }

      // Fail if its a backup cluster
      if (com.adventnet.sas.provisioning.Configuration.getDownloadServerIP().equals(clusterIP)) {
        failure_audit = "Backup cluster can not be disabled";
        throw new Exception(failure_audit);
      }

      // Fail if cluster contains any dataspaces
      Long count = DBUtil.getResultSetAsLong(
        QueryProvider.get("com.zoho.sas.clustermigration.getDataspaceCount", clusterIP)
      );

      if (count > 0L) {
        failure_audit = "Dataspace (count:" + count + ") exist. So can not disable the cluster.";
        throw new Exception(failure_audit);
      }

      List list = DBUtil.getResultAsList(
        QueryProvider.get("com.zoho.sas.clustermigration.getClusterDetailAndJobs", clusterIP), 5
      );
      // Only the first row is used. Columns 1 to 4 hold the four job IDs. An empty result throws
      // here and ends in the generic failure response.
      list = (List) list.get(0);

      // First disables all kinds of relevant schedule jobs
      disableJob(Long.parseLong(list.get(1).toString()));
      APIFactory.getAuditLocal().audit("BulkImportExport disabled - Job ID:" + list.get(1).toString(), clusterIP, audit_type);
      disableJob(Long.parseLong(list.get(2).toString()));
      APIFactory.getAuditLocal().audit("CMS disabled - Job ID:" + list.get(2).toString(), clusterIP, audit_type);
      disableJob(Long.parseLong(list.get(3).toString()));
      APIFactory.getAuditLocal().audit("SarStats disabled - Job ID:" + list.get(3).toString(), clusterIP, audit_type);
      disableJob(Long.parseLong(list.get(4).toString()));
      APIFactory.getAuditLocal().audit("DataspaceMonitoringSchedule disabled -Job ID:" + list.get(4).toString(), clusterIP, audit_type);

      //Update dataspace creation status in main db.
      Long dbMasterId = Long.parseLong(list.get(1).toString());
      int change = DBUtil.executeUpdate(
        QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateAddDataspaceStatus", dbMasterId, false)
      );

      APIFactory.getAuditLocal().audit("Dataspace creation disabled - update status: " + change, clusterIP, audit_type);
      APIFactory.getAuditLocal().audit("Cluster's SAS schedules disabled successfully.", clusterIP, audit_type);
      return "provresponse={\"pstatuscode\"=0,\"pstatusmsg\"=\"disabled\"}";
    }
    catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "Cluster specific job disable failed ", ex);

      if (failure_audit == null) {
        failure_audit = "cluster specific jobs disable failed for cluster : " + clusterIP;
      }

      APIFactory.getAuditLocal().audit(failure_audit, clusterIP, audit_type);
    }

    // Every failure above is caught, so this method returns status 1 instead of throwing.
    return "provresponse={\"pstatuscode\"=1,\"pstatusmsg\"=\"" + failure_audit + "\"}";
  }

  public static String provisionNode(Map<String, String[]> paramsVsValue) throws Exception {
    String nodeIp = Objects.requireNonNull(paramsVsValue.get("addNodeIp")[0], "addNodeIp is mandatory");
    String nodeType = Objects.requireNonNull(paramsVsValue.get("addNodeType")[0], "addNodeType is mandatory");
    String clusterTag = paramsVsValue.get("clusterTag") == null ? null : paramsVsValue.get("clusterTag")[0];
    LOGGER.info("Add Grid Node " + nodeIp + " for type : " + nodeType + ", to cluster : " + clusterTag);
    String userName = com.adventnet.sas.provisioning.Configuration.get("server-username");
    com.adventnet.sas.provisioning.Configuration.nodePassword();

    String metaData = nodeType;
    // An existing address returns status 1 before any checks run and without an audit entry.
    if (GridNode.doesAddressExist(nodeIp)) {
      return "provresponse={\"pstatuscode\"=1,\"pstatusmsg\"=\"Node already provisioned.\"}";
    }

    try {
      ClusterProvisioningTask.checkIsProvisionable(nodeIp);

      // POSTGRES nodes are also provisioned with "MYSQL" metadata. Only database nodes require a
      // cluster tag.
      if ("MYSQL".equals(nodeType) || "POSTGRES".equals(nodeType)) {
        metaData = "MYSQL";
        if (clusterTag == null) {
          throw new Exception("clusterTag should be specified for DBserver");
        }
      }

      // nodeType cannot be null here because of the check on the parameter.
      if (nodeType.equals("APPLICATION_SERVER")) {
        String redisAccount = com.adventnet.sas.provisioning.Configuration.get("redis-instance");

        if (userName.equalsIgnoreCase(redisAccount)) {
          metaData = "REDIS";
        }
      }

      APIFactory.getProvisioningRemote().provisionNode(nodeIp, clusterTag, true, metaData);
      return "provresponse={\"pstatuscode\"=0,\"pstatusmsg\"=\"added\"}";
    }
    catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "provision node(ip :" + nodeIp + ") failed  ", ex);
      APIFactory.getAuditLocal().audit("provision node [ip:" + nodeIp + ", type : " + nodeType
        + ", tag : " + clusterTag + "] failed with exception : " + ex.getMessage());
      return "provresponse={\"pstatuscode\"=2,\"pstatusmsg\"=\"" + ex.getMessage() + "\"}";
    }
  }

  public static String addClusterIp(Map<String, String[]> paramsVsValue) throws Exception {
    String cip = Objects.requireNonNull(paramsVsValue.get("cip")[0], "cip is mandatory");

    if (ClusterProvisioningTask.isClusterIPAdded(cip)) {
      return "provresponse={\"pstatuscode\"=1,\"pstatusmsg\"=\"clusterIp already added.\"}";
    }

    // This text is what the finally block audits whenever the try does not reach its last line.
    // That includes failures in provisionNode itself, not only in the IP check.
    String msg = "Cannot add cluster IP. " + cip + " is already in use.";

    try {
      ClusterProvisioningTask.checkClusterIP(cip);
      APIFactory.getProvisioningRemote().provisionNode(cip, null, false);
      msg = "Cluster IP " + cip + " added successfully";
    }
    catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "Add (clusterIp :" + cip + ") failed  ", ex);
      return "provresponse={\"pstatuscode\"=2,\"pstatusmsg\"=\"" + ex.getMessage() + "\"}";
    }
    finally {
      // This runs after the return in the catch, so every attempt is audited.
      APIFactory.getAuditLocal().audit(msg);
    }

    return "provresponse={\"pstatuscode\"=0,\"pstatusmsg\"=\"added\"}";

  }

  public static String provisionCluster(Map<String, String[]> paramVsValue) throws Exception {
    ClusterDetail cd = ClusterProvisioningTask.formClusterDetail(paramVsValue);
    // Only the first secondary slave is logged. When there is none, an empty string is logged.
    String secSlaveIP = cd.secondarySlaves.size() > 0 ? (String) cd.secondarySlaves.get(0) : "";
    LOGGER.info("Request to add cluster -" + cd);
    LOGGER.log(Level.INFO, "Request to add cluster - clusterIp :{0} ,  Master : {1}, Slave : {2} , SecSlave : {3} , Cluster Label {4}",
      new Object[] { cd.publicIP, cd.masterIP, cd.slaveIP, secSlaveIP, cd.clusterLabel });
    ClusterProvisioningTask.addProvisioningTask(cd);
    return "provresponse={\"pstatuscode\"=0,\"pstatusmsg\"=\"added\"}";
  }

  public static void changeClusterName(Map<String, String[]> paramVsValue) throws Exception {
    String cip = Objects.requireNonNull(paramVsValue.get("clusterIp")[0], "clusterIp is mandatory");
    String cName = Objects.requireNonNull(paramVsValue.get("clusterName")[0], "clusterName is mantory");
    ClusterProvisioningTask.changeClusterName(cip, cName);
  }

  public static String dropSegmentCacheForLoginName(Map<String, String[]> paramVsValue) throws Exception {
    // This checks that the array is present; the next line checks its first value.
    Objects.requireNonNull(paramVsValue.get("loginName"), "loginName is mandatory; no value was set");
    String loginName = Objects.requireNonNull(paramVsValue.get("loginName")[0], "loginName is mandatory; no value was set");

    String[] segments = Objects.requireNonNull(paramVsValue.get("segmentNames"), "segmentNames param is mandatory; no value was set");
    String responseMsg = "provresponse={\"pstatuscode\"=%s,\"pstatusmsg\"=\"%s\"}";
    String failedSegments = "";
    boolean isUserExcp = false;
    LOGGER.log(Level.INFO, "Request to drop cache for user : {0} , segments : {1} ", new Object[] { loginName, Arrays.toString(segments) });
    // The current thread-local is saved so the finally block can restore it, even when the switch
    // to the user's domain fails.
    Object mainDBThreadLocal = SASThreadLocal.getThreadLocal();

    try {
      SASThreadLocal.setThreadLocalForDomain(loginName);

      for (String segmentName : segments) {
        // A failure on one segment is recorded, and the remaining segments are still invalidated.
        try {
          CGCache.getInstance(segmentName).invalidate();
        }
        catch (Exception e) {
          String logMessage = "Unable to drop cache for " + segmentName + ". Exception - ";
          LOGGER.log(Level.INFO, logMessage, e);
          failedSegments = failedSegments + segmentName + ", ";
        }
      }
    }
    catch (DataAccessException ex) {
      String logMessage = "Unable to switch to " + loginName + "'s user space. Exception - ";
      LOGGER.log(Level.INFO, logMessage, ex);
      isUserExcp = true;
    }
    finally {
      SASThreadLocal.setThreadLocal(mainDBThreadLocal);
    }

    if (isUserExcp) {
      responseMsg = String.format(responseMsg, "1", "Unable to switch to " + loginName + "'s user space.");
    }
    else if (failedSegments.isEmpty()) {
      responseMsg = String.format(responseMsg, "0", "dropped");
    }
    else {
      // The trailing separator is replaced. For example, "a, b, " becomes "a, b segment(s)".
      failedSegments = failedSegments.replaceAll(", $", " segment(s)");
      responseMsg = String.format(responseMsg, "1", "unable to drop : " + failedSegments);
    }
    return responseMsg;
  }

  public static void deleteAppServerCategory(Map<String, String[]> paramVsValue) throws Exception {
    String gridName = paramVsValue.get("appSrvGridName")[0];
    Long versionId = new Long(paramVsValue.get("versionid")[0]);
    LOGGER.info("Going to remove the App. Server Grid: " + gridName);
    String query = QueryProvider.get("com.adventnet.sas.provisioning.AppServerGrid.GetAppServerIDsForAppGrid", versionId);

    // Deletion is refused while any application server still belongs to the grid.
    if (DBUtil.hasResult(query)) {
      throw new Exception(
        "The App. Server Category: '" + gridName + "' has Application Servers in its Grid. Cannot delete the App. Server Grid.");
    }

    String subGridName = SGSchedulePopulator.getSubGridPropName(versionId + "");
    String categoryID = HandShake.getValue(subGridName);

    // The scheduler category is removed before the database row. If the final update fails, the
    // category and its HandShake value are already gone.
    if (categoryID != null) {
      HTTPRequestInvoker.deleteCategory(categoryID, HandShake.getServiceIDAsString());
      HandShake.deleteValue(subGridName);
      LOGGER.info("Successfully deleted the App. Server Grid: " + gridName + " in TaskEngine");
    }

    DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.AppServerGrid.deleteAppServerGrid", versionId));
    LOGGER.info("Successfully deleted the App. Server Grid: " + gridName);
  }

  /**
   * This method checks if the given string is a valid value or not.
   *
   * @param value The string to be checked. Example - "mytpname"
   * @return boolean value. Returns <code>true</code> if it's valid else <code>false</code>
   */
  private static boolean isValidString(String value) {
    // The literal text "null" is treated the same as a missing value.
    return (value != null) && (!value.isEmpty()) && (!value.equals("null"));
  }

  /**
   * Returns a partial query to update feature details, using the values provided as input. <br>
   * Only the values that are non-null, non-empty and not the text "null" are included. <br><br>
   *
   * @param threadPoolName        The value to be updated in <code>THREADPOOL_NAME</code> column. Example - "zsasfdbulkexport_elb_ps_test"
   * @param appServerGrid         The value to be updated in <code>APPSERVER_GRID</code> column. Example - "sasappservertest"
   * @param parallelCount         The value to be updated in <code>PARALLELISM_COUNT</code> column. Example - "10"
   * @return The query which has the column name and it's corresponding value as a pair. <br>
   *         Example - "THREADPOOL_NAME='zsasfdbulkexport_elb_ps_test',APPSERVER_GRID='sasappservertest',PARALLELISM_COUNT='10'"
   */
  public static String generateUpdateClauseForFD(String threadPoolName, String appServerGrid, String parallelCount) {
    // When all three values are invalid, this returns an empty string, and callers treat that as
    // nothing to update.
    StringJoiner updateSetClause = new StringJoiner(",");

    // Single quotes are doubled so that the values stay inside their SQL literals
    if (isValidString(threadPoolName)) {
      // For example, a'b is written as 'a''b'.
      updateSetClause.add("THREADPOOL_NAME='" + threadPoolName.replace("'", "''") + "'");
    }

    if (isValidString(appServerGrid)) {
      updateSetClause.add("APPSERVER_GRID='" + appServerGrid.replace("'", "''") + "'");
    }

    if (isValidString(parallelCount)) {
      updateSetClause.add("PARALLELISM_COUNT='" + parallelCount.replace("'", "''") + "'");
    }

    return updateSetClause.toString();
  }

  /**
   * This method helps to update <b>Threadpool Name</b>, <b>Appserver Grid Name</b> and <b>Parallelism count</b> in FeatureDetails table
   * of each of the given clusters. If the update fails for a cluster, it is recorded and the rest of the clusters are still updated.
   * @return a message telling whether the update succeeded or listing the clusters where it failed.
   */
  public static String updateFeatureDetails(Map<String, String[]> paramVsValue) throws Exception {
    if (SiteReplicationUtil.isSlaveGrid()) {
      LOGGER.log(Level.INFO, "This is a DR grid, so updating FeatureDetails is not allowed.");
      return "Update not allowed on DR grid.";
    }

    // All five keys must be present. A missing one throws here, outside any catch.
    String clusterIps = paramVsValue.get("clusterIp")[0]; // comma separated cluster_ips
    String featureName = paramVsValue.get("featureName")[0];
    String threadPoolName = paramVsValue.get("threadPoolName")[0];
    String appServerGrid = paramVsValue.get("appServerGrid")[0];
    String parallelCount = paramVsValue.get("parallelCount")[0];
    String updateSetClause = generateUpdateClauseForFD(threadPoolName, appServerGrid, parallelCount);

    if (updateSetClause.isEmpty() || featureName.isEmpty()) {
      return "cannot update feature details since featureName or values is empty";
    }

    // Single quotes are doubled so that the feature name stays inside its SQL literal
    String updateQuery = QueryProvider.get("com.zoho.sas.util.GridUtil.updateFeatureDetails", updateSetClause, featureName.replace("'", "''"));
    LOGGER.info("Prepared update query for feature details: " + updateQuery + " | Target Clusters: " + clusterIps);
    // The list is synchronized because up to five tasks add to it concurrently.
    List<String> failedClusters = Collections.synchronizedList(new ArrayList<>());
    // At most five clusters are updated at the same time.
    ExecutorService executor = Executors.newFixedThreadPool(5);
    // Entries are not trimmed, so any spaces around commas stay part of the IP used in the lookup.
    for (String clusterIp : clusterIps.split(",")) {
      executor.submit(
        () -> {
          // This stays null if the failure happens before the domain switch; in that case nothing
          // is restored.
          Object oldThreadLocal = null;
          try {
            String clusterId = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId", clusterIp),
              1);
            String domainName = "sas_cluster_space_" + clusterId;
            oldThreadLocal = SASThreadLocal.setThreadLocalForDomain(domainName);
            if (isValidString(threadPoolName)) {
              InstallClusterSpecificMeta.checkAndCreateExportRetryRepitition(threadPoolName);
            }
            DBUtil.executeUpdate(updateQuery);
            LOGGER.log(Level.INFO, "Feature details updated for Cluster IP: " + clusterIp);
          }
          catch (Exception e) {
            failedClusters.add(clusterIp);
            LOGGER.log(Level.WARNING, "Error updating feature details for Cluster IP: " + clusterIp, e);
          }
          finally {
            // Restoring the thread-local matters because pool threads are reused for the next
            // cluster.
            if (oldThreadLocal != null) {
              try {
                SASThreadLocal.setThreadLocal(oldThreadLocal);
              }
              catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed to reset thread-local for Cluster IP: " + clusterIp, e);
              }
            }
          }
        }
      );
    }
    executor.shutdown();
    // Tasks still running after one hour are not in failedClusters, so they do not appear in the
    // result.
    boolean finished = executor.awaitTermination(1, java.util.concurrent.TimeUnit.HOURS);
    if (!finished) {
      LOGGER.log(Level.WARNING, "Timeout elapsed before completing feature update tasks for all clusters.");
    }
    LOGGER.info("Failed to update feature details for the following clusters " + failedClusters);
    // For example, seven failures are reported as the first five IPs followed by ", and 2 more".
    String failedSummary =
      (failedClusters.size() > 5)
        ? String.join(", ", failedClusters.subList(0, 5)) + ", and " + (failedClusters.size() - 5) + " more"
        : String.join(", ", failedClusters);
    return "result=" + (failedClusters.isEmpty() ? "Feature details updated successfully."
      : "Feature update failed for clusters: " + failedSummary + ". Check app logs.");

  }

  /**
   * This method helps to set/update the property <code>dbcluster_specific_features_enabled</code> in the
   * GridConfiguration table. The property value is derived from the <b>enable</b> request parameter, and it'll
   * be set to <b>true</b> or <b>false</b>.
   *
   * @param paramVsValue <b>Request parameters</b> that include the following:
   *                     <ul>
   *                       <li><b>enable</b> :
   *                             A boolean value (<code>true</code>/<code>false</code>) provided as a request parameter
   *                             to indicate whether the cluster-specific export feature should be enabled.</li>
   *                     </ul>
   */
  public static void enableClusterSpecificExport(Map<String, String[]> paramVsValue) throws Exception {
    if (SiteReplicationUtil.isSlaveGrid()) {
      LOGGER.log(Level.INFO, "This is DR grid, so update in enableClusterSpecificExport is not allowed.");
      return;
    }
    // Any value other than "true" (case-insensitive) disables the feature.
    boolean isEnable = Boolean.parseBoolean(paramVsValue.get("enable")[0]);
    String isEnableStr = (isEnable ? "true" : "false");
    com.adventnet.sas.provisioning.Configuration.set("dbcluster_specific_features_enabled", isEnableStr);
    LOGGER.info("Property dbcluster_specific_features_enabled would have updated to " + isEnableStr + " , if it was already existed in GridConfiguration.");
  }

  /**
   * Returns a JSON object keyed by cluster IP, with each value holding that cluster's feature
   * rows. An error on any cluster aborts the whole call.
   */
  public static String fetchFeatureDetails(Map<String, String[]> paramVsValue) throws Exception {
    List<List> clusterDetails =
      DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.share.CollaborationBean.GetDBClusterIDsAndType", 1), 3);
    Iterator it = clusterDetails.iterator();
    JSONObject fDetails = new JSONObject();

    while (it.hasNext()) {
      List cluster = (List) it.next();
      // The query returns three columns: the cluster ID at index 0 and the IP at index 2.
      Long cid = Long.parseLong((String) cluster.get(0));
      String cip = (String) cluster.get(2);
      Object oldTl = null;

      try {
        oldTl = SASThreadLocal.setThreadLocalForDomain("sas_cluster_space_" + cid);
        // If two clusters share an IP, the later one overwrites the earlier entry.
        fDetails.put(cip, DBUtil.getResultAsList(QueryProvider.get("com.zoho.sas.util.GridUtil.fetchFeatureDetails"), 5));
      }
      finally {
        if (oldTl != null) {
          SASThreadLocal.setThreadLocal(oldTl);
        }
      }
    }

    return fDetails.toString();
  }

  /**
   * Adds the given mail IDs to the "zoho-mail-id" property, working against the main database. The
   * thread-local is restored afterwards.
   */
  public static void updateZohoAlert(Map<String,String[]> paramVsValue) throws Exception{
    Object obj = null;
    try{
      obj = SASThreadLocal.setToMainDatabase();
      String mailIds = Objects.requireNonNull(paramVsValue.get("zohoAlertMail")[0], "Alert Mail Id is mandatory");
      // The decoded bytes become a String in the platform default charset.
      mailIds = new String(BASE16_DECODE(mailIds));
      LOGGER.log(Level.INFO, "Zoho Mail Ids : {0}", mailIds);
      String mails = com.adventnet.sas.provisioning.Configuration.get("zoho-mail-id");
      if (Objects.nonNull(mails) && !mails.trim().isEmpty()) {
        String[] strParts = mails.trim().split(",");
        HashSet<String> mailidSet = new HashSet<>(Arrays.asList(strParts));
        // Existing entries are de-duplicated, but their order is not kept. For example, "a,b,a"
        // becomes "a,b" in some order, because HashSet order is unspecified. The spaces that
        // toString places after commas are removed.
        mails = mailidSet.toString().replaceAll("\\[|\\]", "").replaceAll(",\\s+", ",");
        // New IDs are appended without checking them against the existing entries.
        mails = mails +","+mailIds.trim();
      }
      else{
        mails = mailIds.trim();
      }
      com.adventnet.sas.provisioning.Configuration.set("zoho-mail-id", mails.trim());
    }finally{
      if( obj != null ){
        SASThreadLocal.setThreadLocal(obj);
      }
    }
  }
  /**
   * This method enables automatic dataspace creation. When additional default clusters exist, dataspace
   * creation in the main cluster is disabled first.
   *
   * @param paramVsValue <b>Request parameters</b> that include the following:
   *                     <ul>
   *                       <li><b>isAddnlDeftClusExt</b> :
   *                             An optional boolean value (<code>true</code>/<code>false</code>) provided as a request parameter
   *                             to indicate whether an additional default cluster exists. When absent, it is derived
   *                             from the number of default clusters.</li>
   *                     </ul>
   */
  public static void enableAutoDataspaceCreation(Map<String, String[]> paramVsValue) throws Exception {
    if (SiteReplicationUtil.isSlaveGrid()) {
      LOGGER.log(Level.INFO, "This is DR grid, so update in enableAutoDataspaceCreation is not allowed.");
      return;
    }
    String[] isAddnlDfltClusExists = paramVsValue.get("isAddnlDeftClusExt");
    // When the parameter is absent, more than one default cluster means an additional one exists.
    boolean disableSpaceCrntInMainClus = isAddnlDfltClusExists != null ? Boolean.parseBoolean(isAddnlDfltClusExists[0]) : (Integer.parseInt(DBUtil.getResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetNoOfDefaultClusters"),1)) > 1);
    if (disableSpaceCrntInMainClus) {
      // Dataspace creation in the main cluster is disabled before the auto-creation flag is set.
      DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateAddDataspaceStatus", DSParams.DBMASTERID, false));
    }
    com.adventnet.sas.provisioning.Configuration.set("auto_dataspace_creation", "true");
  }
}

/*
 * Periodic upkeep for one cluster, found from the job id; on a slave grid it does nothing.
 * Otherwise it recomputes sizing figures: maximum databases, main-DB-only table counts and
 * reference size, average data size per user, and dataspace details. For MySQL clusters it also
 * checks whether dataspaces may be added. Last, it deletes export/import entries older than 90
 * days on the hosts of the cluster's chain over SSH. Each step is wrapped so its failure is logged
 * and audited before the next step runs, but the cluster-id and used-size lookups are unguarded
 * and end the run if they throw.
 */
package com.adventnet.sas.accounts;

import com.adventnet.sas.ds.GridComponents;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.signup.SASUtil;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.scheduler.RunnableJob;

import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataspaceMonitoringTask implements RunnableJob {

    private static final Logger LOGGER = Logger.getLogger(DataspaceMonitoringTask.class.getName());

    /**
     * Audit failures are only logged, so reporting an error never stops the task.
     */
    private void auditExceptions(String message, Exception e) {
        LOGGER.log(Level.SEVERE, message, e);
        try {
            APIFactory.getAuditLocal().audit(message + e.getMessage());
        } catch (Exception e1) {
            LOGGER.log(Level.SEVERE, "Exception occured in DSM task while auditing the Exception : ", e1);
        }
    }
    
    @Override
    public void run(long jobID) throws Exception {
        String clusIp = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.DumpSarStatsDetails", jobID), 1);
        String clusterType = SASUtil.getClusterType(clusIp);
        // Checked after the IP and type lookups but before any write.
        if (SiteReplicationUtil.isSlaveGrid()) {
            return;
        }
        Long clusterId = Long.parseLong(DBUtil.getResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId", clusIp), 1));
        try {
            AccountSizingUtil.calculateMaxDB(clusIp, true);
        } catch (Exception e) {
            auditExceptions("Calculating maximum databases failed for cluster " + clusIp + ". ", e);
        }
        try {
            if (clusIp.equals(GridComponents.getMainDBIP())) {
                AccountSizingUtil.updateStaticTableCount();
            }
        } catch(Exception e) {
            auditExceptions("Failed to update static table count. ", e);
        }
        try {
            if (clusIp.equals(GridComponents.getMainDBIP())) {
                AccountSizingUtil.updateCommonDataSize();
            }
        } catch(Exception e) {
            auditExceptions("Failed to update reference schema size. ", e);
        }
        // Two columns: the cluster's category type (index 0) and its used database directory size
        // (index 1).
        List<String> typeAndDBDataUsed = (List<String>) DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetTypeAndUsedData", clusterId), 2).get(0);
        Long usedDBDirSize = Long.parseLong(typeAndDBDataUsed.get(1));
        Long usedDBSizeInCategory = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetSystemDiskUsed", typeAndDBDataUsed.get(0)));
        // The category-wide usage decides the path: at or below 51200 the default average data
        // size is set and per-user sizing is skipped.
        if (usedDBSizeInCategory > 50L*1024L) {
            try {
                if (clusIp.equals(GridComponents.getMainDBIP())) {
                    AccountSizingUtil.updateAvgUserSpecificTableCount();
                }
            } catch(Exception e) {
                auditExceptions("Failed to update average user specific table count. ", e);
            }
            try {
                // Above the threshold the cluster's own size is stored multiplied by 1024;
                // otherwise the per-user list's value at index size/2 is used, e.g. index 2 for
                // both 5 and 4 entries.
                if (usedDBDirSize > 50L*1024L) {
                    String sql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateAvgDataSize", clusterId, usedDBDirSize*1024L);
                    AccountSizingUtil.updateDB(sql, true);
                } else{
                    List dataSizePerUserList = DBUtil.getResults(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetDataSizePerUserList", typeAndDBDataUsed.get(0), clusterId), 1);
                    int clusterCount = dataSizePerUserList.size();
                    if (clusterCount > 0) {
                        String avgDatasSizePerUser = String.valueOf(dataSizePerUserList.get(clusterCount / 2));                    
                        String query = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateAvgDataSizePerUser",clusterId,avgDatasSizePerUser);
                        AccountSizingUtil.updateDB(query, true);
                    } else {
                        AccountSizingUtil.setDefaultAvgDataSize(clusterId);
                    }    
                }
            } catch (Exception ex) {
                auditExceptions("Failed to update average data size per user for cluster "+ clusIp +". ", ex);
            }
        } else {
            AccountSizingUtil.setDefaultAvgDataSize(clusterId);
        }
        try {
            AccountSizingUtil.updateDataspaceDetails(clusterId);    
        } catch (Exception ex) {
            auditExceptions("Failed to calculate recommended dataspaces or recommended dataspaces / schema for cluster "+ clusIp +".", ex);
        }
        
        try {
            if ("MYSQL".equals(clusterType)) {
                AccountSizingUtil.checkAndUpdateAddDataspaceStatus(clusIp);    
            }
        } catch (Exception e) {
            auditExceptions("Failed to do CPU analysis for account creation.", e);
        }
        
        try {
            long virtualNodeId = Long.parseLong(DBUtil.getResult(QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.GetGridVirtualNodeIdFromClusterIp", clusIp), 1));
            // Column 0 is skipped by the loop below; values at indexes 1 onward that are null,
            // empty or the text "null" are ignored.
            List<String> details = ((List<List<String>>) DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.selectClusterChain")+" where GridVirtualNode.VIRTUALNODEID="+virtualNodeId, 4)).get(0);   
            
            for(int i = 1 ; i<details.size() ; i++){
                String ip = details.get(i);
                if(Objects.nonNull(ip) && !ip.isEmpty() && !ip.equalsIgnoreCase("null")){
                    // Removes first-level directories and files at any depth under ~/exportImport
                    // untouched for over 90 days. echo prints only the last find's exit code, so a
                    // non-zero output is logged but not raised. The SSH call times out after 15
                    // minutes.
                    String cmd = "find ~/exportImport -maxdepth 1 -type d -mtime +90 -exec rm -rf {} ';' ; find ~/exportImport -type f -mtime +90 -exec rm -f {} ';' ; echo $?";
                    String output = SASSshUtil.execute(ip, cmd, 15*60*1000);
                    if(!output.trim().equals("0"))
                        LOGGER.log(Level.SEVERE, "output is {0}", output);
                }
            }
        } catch (Exception ex) {
            auditExceptions("Failed to cleanup the move dataspace related files which are 90 days old", ex);
        }
    }
}

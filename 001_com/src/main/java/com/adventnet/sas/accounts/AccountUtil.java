/*
 * Turns pending offline database records into live accounts inside one JTA transaction.
 * addAccounts suspends any caller transaction, records the account-creation status and then hands
 * off to addAccountsForOfflineCreatedDBs. That method walks every OffLineAccountDetails row. For
 * status 1 it creates an organization and a CustomerDatabase row; otherwise it looks up the
 * existing customer. addAccountForOfflineCreatedDB then attaches each fetched id as a UserDomains
 * row. Three maps, filled by reference on the way down, carry per-cluster database counts,
 * per-cluster dataspace counts and per-customer counts back to addAccounts, which applies them to
 * cluster totals and projected disk usage before committing.
 */
package com.adventnet.sas.accounts;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sas.audit.AuditMonitorTask;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.signup.SASUtil;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.scheduler.SGSchedulePopulator;

import jakarta.transaction.Transaction;
import jakarta.transaction.TransactionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountUtil {

    private static final Logger LOGGER = Logger.getLogger(AccountUtil.class.getName());

    /**
     * prevAccStatus is written to AccountCreation-Status unless it is one of the two named values,
     * and it must be non-null because equals is called on it. A failure whose message mentions an
     * operation in progress is treated as another thread already running: the transaction rolls
     * back and the method returns quietly. Any other failure rolls back and is rethrown, and the
     * suspended transaction is resumed in finally either way.
     */
    public static void addAccounts(String prevAccStatus) throws Exception {
        SASPersistenceUtil.getInstance();
        TransactionManager tm = SASPersistenceUtil.getTransactionManager();
        Transaction t = null;
        Map<Long, Long> customerIdVsCountMap = new HashMap<>();
		try {
            // Suspending first makes the work below commit or roll back on its own, apart from
            // whatever transaction the caller had open.
            t = tm.suspend();
            tm.begin();
            try {
                if(!prevAccStatus.equals("Import & Export data - ACC") && 
                    !prevAccStatus.equals("Skip Acc Creation Status")) {
                    Configuration.set("AccountCreation-Status", "", prevAccStatus);
                 }

            } catch (Exception exp) {
                if (exp.getMessage() != null && exp.getMessage().contains("operation is in progress")) {
                    tm.rollback();
                    LOGGER.log(Level.INFO, "CAMS : Avoiding concurrent thread commits.");
                    return;
                } else {
                    throw exp;
                }
            }
            Configuration.set("dataspace-creation-count", "");
            // The count and cluster IP are read before the loop below deletes the offline rows, so
            // they still reflect the pending records.
            int noOfDataspace = AccountSizingUtil.getOfflineAccountCount();
            String clusterIp = DBUtil.getResult(QueryProvider.get(AccountUtil.class.getName() + ".GetClusterIpFromOffLineAccountDetails"), 1);
            Map<Long, Long> clusterIdVsCountMap = new HashMap<>();
            Map<Long, Long> clusterIdVsDbCount = new HashMap<>();
			// The three maps start empty and are filled by the callee; maxId is the largest
			// UserDomains id assigned, kept for the warning check after commit.
			long maxId = addAccountsForOfflineCreatedDBs(customerIdVsCountMap,clusterIdVsCountMap,clusterIdVsDbCount);
            // Postgres threads recompute free account info through the two-flag overload, while
            // others pass the per-customer counts just collected.
            if(SASThreadLocal.isPostgresDBThread()) {
                SASUtil.populateFreeAccountInfo(false, false);
            } else {
                SASUtil.populateFreeAccountInfo(customerIdVsCountMap);
            }
            // Only clusters where a status-1 row created a new database appear here, so only their
            // database totals are incremented.
            for (Map.Entry<Long, Long> entry : clusterIdVsDbCount.entrySet()) {
                Long dbClusterId = entry.getKey();
                Long newDbCount = entry.getValue();
                DBUtil.executeUpdate(QueryProvider.get(AccountUtil.class.getName() + ".IncrementTotalDatabaseWithVal", newDbCount, dbClusterId));
            }
            // Each cluster's dataspace total grows by the number of ids it received, and its
            // projected disk usage is then refreshed through the overload that passes false for
            // isNewTransaction.
            for (Map.Entry<Long, Long> entry : clusterIdVsCountMap.entrySet()) {
                Long dbClusterId = entry.getKey();
                Long newDsCount = entry.getValue();
                SASUtil.updateTotalDataspace(dbClusterId, newDsCount);
                AccountUtil.updateProjectedDU(dbClusterId);
            }
            // The audit entry is written only when the cluster IP query returned a value.
            if (clusterIp != null) {
                LOGGER.log(Level.INFO, "Successfully assigned offlinedataspaces to userdomains");
                APIFactory.getAuditLocal().audit("Dataspace Creation completed successfully (Total Dataspace: " + noOfDataspace + ")", clusterIp, "Dataspace Creation");
            }
            tm.commit();
			// The check runs after commit and sendWarningMail catches its own errors, so a mail
			// problem cannot undo the committed accounts; multi-grid setups skip it.
			if (maxId > 6000000 && !DSParams.is_multi_grid) {
				sendWarningMail(maxId);
			}
        } catch (Exception e) {
            tm.rollback();
            e.printStackTrace();
            LOGGER.log(Level.WARNING, "Exception > AccountUtil > addAccounts() ");
            throw e;
        } finally {
            if (t != null) {
                tm.resume(t);
            }
        }
    }

    private static long addAccountsForOfflineCreatedDBs(Map<Long, Long> customerIdVsCountMap,Map<Long, Long> clusterIdVsCountMap,Map<Long, Long> clusterIdVsDbCount) throws Exception {
        try {
            DataObject offLineAccnts = DataAccess.get("OffLineAccountDetails", (Row) null);
            LOGGER.log(Level.INFO, "offLineAccnts {0} ", offLineAccnts);
            Iterator it = offLineAccnts.getRows("OffLineAccountDetails");
            // Starting at 1 means an empty table returns 1, below the warning threshold.
            long maxId = 1;
            // Runs once, ahead of any per-customer populateSchemaJobsWhileSchemaCreation call in
            // the loop.
            com.zoho.scheduler.SGSchedulePopulator.checkAndParseDefaultAppXMLForAccCreation();
            while (it.hasNext()) {
                // A fresh DataObject per row gathers that row's CustomerDatabase and UserDomains
                // rows so they go to the single Persistence.add call for the row.
                DataObject dataObject = DataAccess.constructDataObject();
                Row r = (Row) it.next();
                Long dbCount = (Long) r.get("DBCOUNT");
                String address = (String) r.get("ADDRESS");
                String dbName = (String) r.get("DBNAME");
                Integer subscriptionSchemaType = (Integer) r.get("SUBSCRIPTIONSCHEMATYPE");
                Integer status = (Integer) r.get("STATUS");
                Long gridNumber = (Long) r.get("GRIDNUMBER");
                Long clusterId = (Long) r.get("CLUSTERID");
                LOGGER.log(Level.INFO, "subscriptionSchemaType {0} ", subscriptionSchemaType);
                LOGGER.log(Level.INFO, "address = {0} ", address);
                Long customerId = null;
                // A CLUSTERID of -1 makes the cluster id come from the row's address through the
                // GetDBServiceIdForIp query.
                if (clusterId == -1) {
                    String sql1 = QueryProvider.get("com.adventnet.sas.grid.util.AccountUtil.GetDBServiceIdForIp", address);
                    clusterId = DBUtil.getResultSetAsLong(sql1);
                }
                // Status 1 gets a brand-new organization; any other status reuses the customer
                // already tied to this cluster and schema name.
                if (status == 1) {
                    LOGGER.log(Level.INFO, "clusterId = " + clusterId);
                    customerId = createCustomer();
                    Row cdatabase = new Row("CustomerDatabase");
                    cdatabase.set("CUSTOMERID", customerId);
                    cdatabase.set("DBMASTERID", clusterId);
                    cdatabase.set("SCHEMANAME", dbName);
                    cdatabase.set("SUBSCRIPTIONSCHEMATYPE", subscriptionSchemaType);
                    cdatabase.set("GRIDNUMBER", gridNumber);
                    dataObject.addRow(cdatabase);
                    Object obj = null;
                    try {
                        // The thread-local points at the target cluster and schema while schema
                        // jobs are populated, and the previous value returned here is restored in
                        // finally even if population throws.
                        obj = SASThreadLocal.setThreadLocal(clusterId, dbName);
                        LOGGER.fine("Schema jobs going to create for customerId: " + customerId);
                        com.zoho.scheduler.SGSchedulePopulator.populateSchemaJobsWhileSchemaCreation(customerId);
                        LOGGER.fine("Schema jobs successfully added for customerId: " + customerId);
                    } finally {
                        SASThreadLocal.setThreadLocal(obj);
                    }
                    // The first database on a cluster starts at 0 before the increment, so two
                    // status-1 rows on cluster 5 end as {5=2}.
                    if(Objects.isNull(clusterIdVsDbCount.get(clusterId))) {
                        clusterIdVsDbCount.put(clusterId,0L);
                    }
                    clusterIdVsDbCount.put(clusterId,clusterIdVsDbCount.get(clusterId)+1);
                } else {
                    String sql = QueryProvider.get("com.adventnet.sas.grid.util.AccountUtil.CustomerIdToCreateOfflineAccount", clusterId, dbName);
                    LOGGER.log(Level.INFO, "Sql for fetching customerid = {0} ", sql);
                    customerId = DBUtil.getResultSetAsLong(sql);
                    LOGGER.log(Level.INFO, "Customerid fetched = {0} ", customerId);
                }
                long sid = addAccountForOfflineCreatedDB(dbCount, customerId, dataObject, clusterId,clusterIdVsCountMap,customerIdVsCountMap);
				if(sid>maxId)
				{
					maxId = sid;
				}
                ((Persistence) APIFactory.beanLookup("Persistence")).add(dataObject);
                // DBCOUNT identifies the offline row to delete, the same value that selected this
                // row's ids in addAccountForOfflineCreatedDB.
                String sql = QueryProvider.get("com.adventnet.sas.grid.util.AccountUtil.DeleteOfflineAccountDetails", dbCount);
                LOGGER.log(Level.INFO, "Deleting the offline details " + sql);
                DBUtil.executeUpdate(sql);
            }
			return maxId;
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.WARNING, "Exception > AccountUtil > addAccountsForOfflineCreatedDBs() ");
            throw e;
        }
    }

    /**
     * The name is the next SAS.PUBLIC_ORG sequence value followed by Public, so 42 gives 42Public.
     * The returned customer id is the ORG_ID read from the DataObject that add returns.
     */
    public static Long createCustomer() throws Exception {
            SASPersistenceUtil.getInstance();
            String publicOrgName = SASPersistenceUtil.getNextSequenceValue("SAS.PUBLIC_ORG").intValue() +"Public";
            LOGGER.info("publicOrgName >>>>>>> "+publicOrgName);
            DataObject organization = DataAccess.constructDataObject();
            Row r = new Row("AaaOrganization");
            r.set("NAME", publicOrgName);
            r.set("CREATEDTIME",new Long(System.currentTimeMillis()));
            organization.addRow(r);            
            DataObject org = ((Persistence) APIFactory.beanLookup("Persistence")).add(organization);
            Long customerId = (Long) org.getFirstValue("AaaOrganization", "ORG_ID");
          return customerId ;
    }

    /**
     * Each id from IdForAddCustomerDatabase becomes a UserDomains row for the customer, added to
     * the caller's dataObject but not persisted here. Ids 10, 11 and 12 give newDsCount 3 and a
     * return of 12. An empty id list adds nothing and returns 1.
     */
    public static long addAccountForOfflineCreatedDB(Long dbCount, Long customerId, DataObject dataObject,long clusterId,Map<Long, Long> clusterIdVsCountMap,Map<Long, Long> cusIdVsCountMap) throws Exception {
        //Insert into user domains
        String sql = QueryProvider.get("com.adventnet.sas.grid.util.AccountUtil.IdForAddCustomerDatabase", dbCount);
        List<Long> sqids = DBUtil.getResultsAsLong(sql, 1);
        Iterator it = sqids.iterator();
        long maxId = 1;
        long newDsCount = 0;
        while (it.hasNext()) {
            newDsCount = newDsCount + 1;
            Long sqid = (Long) it.next();
            LOGGER.log(Level.INFO, "sqid = " + sqid);
            Row userDomain = new Row("UserDomains");
            userDomain.set("ID", sqid);
            userDomain.set("CUSTOMERID", customerId);
            dataObject.addRow(userDomain);
            if(sqid>maxId)
			{	
				maxId = sqid;
			}
        }
        // A cluster id of 0 is left out of the cluster totals, while the customer count below is
        // still updated.
        if(clusterId != 0) {
        if(clusterIdVsCountMap.get(clusterId) != null) {
            clusterIdVsCountMap.put(clusterId,clusterIdVsCountMap.get(clusterId)+newDsCount);
        } else {
            clusterIdVsCountMap.put(clusterId,newDsCount);
        }
        }
        // merge adds to any earlier count for the same customer.
        cusIdVsCountMap.merge(customerId,newDsCount,Long::sum);
        return maxId;
    }

    /**
     * Sender and recipient come from com.zoho.conf settings, with the local Configuration values
     * as fallbacks. Any exception is logged and swallowed, so a failed mail never reaches
     * addAccounts.
     */
    private static void sendWarningMail(long maxId) {
		try {
			LOGGER.log(Level.WARNING, "Number of users in the system has reached more than 6000000.The system cannot support more than 9000000 users ");
			String zcpDoc = "<a target='_blank' href='https://docs.internal.example/zcp/help/faq/data-tier/dataspace.html#prerequisites_to_enable_multi-grid' rel='noreferrer'>this</a>";
			String html = "Dear Team,<BR><BR>Number of users in the system has reached more than 6000000. Max id used in the system is "+maxId+". The system cannot support more than 9000000 users. <BR><BR>"
							+ "Once the no. of users reached 8000000, the Dataspace Creation won't be allowed unless the multi-grid is enabled. "
							+ "Refer "+zcpDoc+" zcp doc on the prerequisites to enable multi-grid.<BR><BR>Regards<BR>SAS-Team<BR>";
			String subject = "Warning - user creation is reaching its maximum limit";
			String from = com.zoho.conf.Configuration.getString("zoho-from-mail-id", Configuration.get("zoho-from-mail-id"));
			String to = com.zoho.conf.Configuration.getString("zoho-mail-id", Configuration.get("zoho-mail-id"));
			
			AuditMonitorTask.sendMail(html,subject,to,from);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while sending mail. Check your mail server configurations !!!!!");
		}
    }
    
    /**
     * Passes false for isNewTransaction, since addAccounts calls it while its own transaction is
     * open.
     */
    private static void updateProjectedDU(Long dbClusterId) throws Exception {
        updateProjectedDU(dbClusterId, false);
    }
    /**
     * The public form lets other callers choose the transaction mode passed on to
     * AccountSizingUtil.updateDB.
     */
    public static void updateProjectedDU(Long dbClusterId, boolean isNewTransaction) throws Exception {
        String sql = QueryProvider.get("com.adventnet.sas.grid.util.AccountUtil.UpdateProjectedDU", dbClusterId);
        AccountSizingUtil.updateDB(sql, isNewTransaction);
        LOGGER.log(Level.INFO, "Successfully updated projected disk usage for clusterid " + dbClusterId);
    }
}

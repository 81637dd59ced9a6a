/*
 * Moves a customer's schema from one database cluster to another as a resumable sequence of steps
 * tracked by the STATUS column of a DBImportExportDetails row. addDBImportExportDetails records
 * the move. clusterRebalance then reads the status and runs the remaining steps in order: lock
 * accounts (1→2), dump to the backup service (2→3), restore under a new schema on the target
 * cluster (3→4), repoint CustomerDatabase and adjust cluster counts (4→5), then unlock and finish
 * (5→7). Each step re-reads the row by ID and acts only at its own status, so a rerun resumes at
 * the unfinished step.
 */
package com.adventnet.sas.signup;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.Type;
import com.adventnet.sas.provisioning.backup.Backup;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.util.GridUtil;

import jakarta.transaction.Transaction;
import jakarta.transaction.TransactionManager;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBImportExport {
    private static final Logger LOGGER = Logger.getLogger(DBImportExport.class.getName());
    /**
     * Values of the STATUS column in step order; the methods below test and write the same numbers
     * as literals, e.g. 4 is DUMPRESTORED.
     */
    static final int GOINGTOSTART = 1;
    static final int LOCKEDACCOUNTS = 2;
    static final int DUMPCOMPLETED = 3;
    static final int DUMPRESTORED = 4;
    static final int USERDOMAINUPDATED = 5;
    static final int UNLOCKACCOUNTS = 6;
    static final int FINISHED = 7;

    /**
     * Inserts the tracking row for moving the schema. The first lookup row gives the owning
     * customer ID and source cluster ID as strings, the target cluster ID comes from its IP, and a
     * free BACKUP service is picked to hold the dump. Being synchronized, two calls in this JVM
     * cannot interleave between picking that service and inserting the row.
     */
    public static synchronized void addDBImportExportDetails(String schema, String toDBClusterIP) throws Exception {
        String customerIdSql = QueryProvider.get("com.adventnet.sas.signup.DBImportExport.CustomerIdForAddDBImpExpDetails", schema);
        List rowsList = DBUtil.getResultAsList(customerIdSql, 2);
        List colList = (List) rowsList.get(0);
        Long customerId = Long.valueOf((String) colList.get(0));
        Long fromDBClusId = Long.valueOf((String) colList.get(1));

        String clusterIdSql = QueryProvider.get("com.adventnet.sas.signup.DBImportExport.DestinationClusterIdForAddDBImpExpDetails", toDBClusterIP);

        Long clusterId = DBUtil.getResultSetAsLong(clusterIdSql);
        Long bkpServiceId = Cluster.getFreeServiceID("BACKUP");
        Row row = new Row("DBImportExportDetails");
        row.set("BACKUPSERVICEID", bkpServiceId);
        row.set("FROMCUSTOMERID", customerId);
        row.set("FROMDBCLUSTERID", fromDBClusId);
        row.set("FROMSCHEMANAME", schema);
        row.set("TODBCLUSTERID", clusterId);
        DataObject dObj = DataAccess.constructDataObject();
        dObj.addRow(row);
        SASPersistenceUtil.getPersistence().add(dObj);
    }

    /**
     * Status 2 dumps the source schema and stores 3; status 3 restores into a new schema and
     * stores 4 with the new name. A call at 2 therefore does both steps, a call at 3 only the
     * restore, and any other status nothing. Each status write uses its own transaction, so a
     * failed restore leaves 3 for a retry without redoing the dump.
     */
    public static void doDBImportExport(Long id) throws Exception {
        DataObject dObj = getImportExportDetails(id);
        Row row = dObj.getFirstRow("DBImportExportDetails");
        Long fromCustomerId = (Long) row.get("FROMCUSTOMERID");
        Long fromDBMasterId = (Long) row.get("FROMDBCLUSTERID");
        Long dbMasterId = (Long) row.get("TODBCLUSTERID");
        Long bkpServiceId = (Long) row.get("BACKUPSERVICEID");
        int status = ((Integer) row.get("STATUS")).intValue();
        String schemaName = (String) row.get("FROMSCHEMANAME");
        if (status == 2) {
            dumpDBData(fromDBMasterId, schemaName, id, bkpServiceId);
            updateStatus(dObj, 3, true);
            status = 3;
        }
        if (status == 3) {
            String newSchemaName = restoreFromDump(id, fromCustomerId, dbMasterId, bkpServiceId);
            row.set("TOSCHEMANAME", newSchemaName);
            // TOSCHEMANAME is only staged in the DataObject here; updateStatus persists the whole
            // object, writing it together with status 4.
            dObj.updateRow(row);
            updateStatus(dObj, 4, true);
            status = 3;
        }
    }

    /**
     * Fetches the tracking row by ID; callers take its first row and cast STATUS to Integer, so
     * the row must exist with STATUS set.
     */
    public static DataObject getImportExportDetails(Long id) throws Exception {
        Row r = new Row("DBImportExportDetails");
        r.set("ID", id);
        return DataAccess.get("DBImportExportDetails", r);
    }

    /**
     * Step 1→2: logs users off and locks the customer's accounts, then records 2 in its own
     * transaction; any other status is left untouched.
     */
    public static void lockAccounts(Long id) throws Exception {
        DataObject dObj = getImportExportDetails(id);
        Row row = dObj.getFirstRow("DBImportExportDetails");
        int status = ((Integer) row.get("STATUS")).intValue();
        Long customerId = (Long) row.get("FROMCUSTOMERID");
        if (status == 1) {
            ImportExportUtil.logOffUserAndlockAccounts(customerId);
            updateStatus(dObj, 2, true);
        }
    }

    /**
     * Final step 5→7, run inside a transaction begun here and rolled back, with the error wrapped,
     * on failure. unlockAccounts suspends this transaction and commits its own update, so a
     * rollback here does not undo the unlock itself.
     */
    public static void unlockAccountsAndFinish(Long id) throws Exception {
        DataObject dObj = getImportExportDetails(id);
        Row row = dObj.getFirstRow("DBImportExportDetails");
        int status = ((Integer) row.get("STATUS")).intValue();
        Long fromCustomerId = (Long) row.get("FROMCUSTOMERID");
        Long fromClusterId = (Long) row.get("FROMDBCLUSTERID");
        Long toClusterId = (Long) row.get("TODBCLUSTERID");
        if (status == 5) {
            try {
                DataAccess.getTransactionManager().begin();
                ImportExportUtil.unlockAccounts(fromCustomerId);
                // false keeps the status write inside the transaction begun above, so status 7
                // commits only together with the dataspace count update.
                updateStatus(dObj, 7, false);
                String usedCountSql = QueryProvider.get("com.adventnet.sas.signup.DBImportExport.GetUsedDSCountForCustomer", fromCustomerId);
                String totalCountSql = QueryProvider.get("com.adventnet.sas.signup.DBImportExport.GetTotalDSCountForCustomer", fromCustomerId);
                long usedDSCountForCustomer = DBUtil.getResultSetAsLong(usedCountSql);
                long totalDSCountForCustomer = DBUtil.getResultSetAsLong(totalCountSql);
                SASUtil.updateTotalAndUsedDataspace(usedDSCountForCustomer, totalDSCountForCustomer, fromClusterId, toClusterId);
                DataAccess.getTransactionManager().commit();
            } catch (Exception ex) {
                DataAccess.getTransactionManager().rollback();
                throw new Exception(ex);
            }
        }
    }

    /**
     * Step 4→5: points the customer's CustomerDatabase row at the restored schema and target
     * cluster, and moves one database from the source cluster's count to the target's. Unlike the
     * other steps, a status other than 4 throws instead of being skipped.
     */
    public static void updateUserDomainsEntry(Long id) throws Exception {
        DataObject dObj = getImportExportDetails(id);
        Row row = dObj.getFirstRow("DBImportExportDetails");
        int status = ((Integer) row.get("STATUS")).intValue();
        Long customerId = (Long) row.get("FROMCUSTOMERID");
        String newSchemaName = (String) row.get("TOSCHEMANAME");
        Long toClusterId = (Long) row.get("TODBCLUSTERID");
        if (status == 4) {
            Row cd = new Row("CustomerDatabase");
            cd.set("CUSTOMERID", customerId);
            DataObject dataObject = DataAccess.get("CustomerDatabase", cd);
            Row r = dataObject.getFirstRow("CustomerDatabase");
            // Read before DBMASTERID is overwritten, since it decides which cluster's count is
            // decremented.
            Long fromClusterId = (Long) r.get("DBMASTERID");
            r.set("SCHEMANAME", newSchemaName);
            r.set("DBMASTERID", toClusterId);
            LOGGER.info("DataObject fetched " + dataObject);
            dataObject.updateRow(r);
            LOGGER.info("DataObject being updated " + dataObject);
            TransactionManager tManager = DataAccess.getTransactionManager();
            Transaction t = null;
            try {
                // The caller's transaction is suspended so the two count changes and the
                // CustomerDatabase update commit or roll back together on their own.
                t = tManager.suspend();
                tManager.begin();
                DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.signup.DBImportExport.DecrementTotalDatabase", fromClusterId));
                DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.accounts.AccountUtil.IncrementTotalDatabase", toClusterId));
                Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
                dataObject = persistence.update(dataObject);
                LOGGER.info("DataObject after updation " + dataObject);
                tManager.commit();
            } catch (Exception ex) {
                // 0 is Status.STATUS_ACTIVE and 1 Status.STATUS_MARKED_ROLLBACK, so rollback is
                // attempted while the inner transaction is still open.
                if (tManager.getStatus() == 0 || tManager.getStatus() == 1) {
                    tManager.rollback();
                }
                throw ex;
            } finally {
                if (t != null) {
                    tManager.resume(t);
                }
            }
            // Reached only after the inner commit, so status 5 is not recorded when the repoint
            // has thrown.
            updateStatus(dObj, 5, true);
        } else {
            throw new Exception("Dump has not been restored properly");
        }
    }

    /**
     * Writes through the "Persistence-NT" bean when newTransaction is set, otherwise through
     * "Persistence" within the caller's transaction.
     */
    private static void updateStatus(DataObject dObj, int status, boolean newTransaction) throws Exception {
        // Sets STATUS on the first row and persists the whole DataObject, so any other change
        // staged in it is written too.
        Row row = dObj.getFirstRow("DBImportExportDetails");
        row.set("STATUS", Integer.valueOf(status));
        dObj.updateRow(row);
        Persistence persistence = (Persistence) BeanUtil.lookup(newTransaction ? "Persistence-NT" : "Persistence");
        persistence.update(dObj);
    }

    /**
     * Returns the freshly generated schema name for the caller to store. The SSH host and old
     * schema name come from the first row of a lookup by customer; the command gets backup IP, ID,
     * old schema, new schema, quoted root password and target cluster IP appended in that order.
     */
    public static String restoreFromDump(Long id, Long customerId, Long toClusterId, Long backupServiceId) throws Exception {
        String command = Configuration.get("restoreDBDump");
        String newSchemaName = SASUtil.getSchemaName();
        String sql = QueryProvider.get("com.adventnet.sas.signup.DBImportExport.GetDetailsToRestoreDBDump", customerId);
        DBUtil.RS rs = null;
        String address = null;
        String oldSchemaName = null;
        try {
            rs = DBUtil.executeQuery(sql);
            rs.result.next();
            address = rs.result.getString(1);
            oldSchemaName = rs.result.getString(2);
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        String toDBClusterIP = Cluster.getServiceIP(toClusterId);
        String backupIP = Cluster.getServiceIP(backupServiceId);
        String rootPassword = Configuration.decryptAndGet("mysql-root-password");
        command += " " + backupIP;
        command += " " + id;
        command += " " + oldSchemaName;
        command += " " + newSchemaName;
        command += " " + GridUtil.encloseInSingleQuotes(rootPassword);
        command += " " + toDBClusterIP;
        // The command carries the root password, so it is logged only through
        // Configuration.fadeCredentials.
        LOGGER.info(" command for restoreFromDump" + Configuration.fadeCredentials(command));
        SASSshUtil.execute(address, command, 0);
        return newSchemaName;
    }

    /**
     * Runs the dumpDBData command on the backup service's master host with source cluster IP,
     * database home, quoted root password, schema name and ID appended, then syncs the dump
     * directory to that service's slave.
     */
    public static void dumpDBData(Long dbMasterId, String schemaName, Long id, Long backupServiceId) throws Exception {
        ClusterDetail db_detail = Cluster.getServiceDetail(dbMasterId);
        String db_type = db_detail.getType().get(0).toString();
        String command = Configuration.get("dumpDBData");
        String clusterIP = Cluster.getServiceIP(dbMasterId);
        // Database home is the type's INSTALLDIR plus the lowercased type, e.g. INSTALLDIR /opt
        // with type Abc gives /opt/abc.
        String db_home = (String) Type.getValue("INSTALLDIR", db_type) + "/" + db_type.toLowerCase();
        String rootPassword = Configuration.decryptAndGet("mysql-root-password");
        command += " " + clusterIP;
        command += " " + db_home;
        command += " " + GridUtil.encloseInSingleQuotes(rootPassword);
        command += " " + schemaName;
        command += " " + id;
        ClusterDetail detail = Cluster.getServiceDetail(backupServiceId);
        String downloadServerIP = Configuration.getDownloadServerIP();
        LOGGER.info("downloadServerIP " + downloadServerIP);
        LOGGER.info("backup master ip " + detail.masterIP);
        LOGGER.info("command to be executed " + Configuration.fadeCredentials(command));
        SASSshUtil.execute(detail.masterIP, command, 0);
        // The synced path is keyed by tracking ID and schema, e.g. ID 42 and schema s1 give
        // isu/42/s1.
        Backup.syncFileInSlave(detail, "isu/" + id + "/" + schemaName);
    }

    /**
     * Starts from the step the stored status names; with no default case, statuses outside 1 to 5,
     * such as 7 once finished, do nothing.
     */
    public static void clusterRebalance(Long id) throws Exception {
        String query = QueryProvider.get("com.adventnet.sas.signup.DBImportExport.ClusterRebalanceStatus", id);
        int status = DBUtil.getResultSetAsLong(query).intValue();
        LOGGER.log(Level.INFO, "status at clusterRebalance method : " + status);
        // Each case falls through so the remaining steps run from the current status onwards
        switch (status) {
            case 1:
                lockAccounts(id);
                LOGGER.log(Level.INFO, "DBImportExport Execution started from Lock Accounts");
            // Starting at 2, this call dumps and restores, leaving status 4, so the next
            // doDBImportExport call re-reads 4 and does nothing; starting at 3, only that next
            // call does work.
            case 2:
                doDBImportExport(id);
                LOGGER.log(Level.INFO, "DBImportExport Execution started from doDBImportExport with status LOCKEDACCOUNTS");
            case 3:
                doDBImportExport(id);
                LOGGER.log(Level.INFO, "DBImportExport Execution started from doDBImportExport with status DUMPCOMPLETED");
            case 4:
                updateUserDomainsEntry(id);
                LOGGER.log(Level.INFO, "DBImportExport Execution started from updateUserDomainsEntry");
            case 5:
                unlockAccountsAndFinish(id);
                LOGGER.log(Level.INFO, "DBImportExport Execution started from unlock accounts");
                return;
        }
    }
}

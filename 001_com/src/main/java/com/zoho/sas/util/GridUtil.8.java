package com.zoho.sas.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.accounts.AccountSizingUtil;
import com.adventnet.sas.accounts.AccountUtil;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASInitializer;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.moveds.MoveDataspaceConstants;
import com.adventnet.sas.server.Propagator;
import com.adventnet.sas.signup.ImportExportUtil;
import com.adventnet.sas.signup.SASUtil;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.scheduler.SGSchedulePopulator;
import jakarta.transaction.TransactionManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static operations driven by request parameter maps; each reads only the first value of a
 * parameter.
 */
public class GridUtil {

    private static final Logger LOGGER = Logger.getLogger(GridUtil.class.getName());
    private static final char[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    private static Map<String, String> caKeyAndPass = new HashMap<>();

    /**
     * GridApiAuthKey is treated as a single-row table. Adding or modifying the public key is
     * allowed only while IS_CACHEABLE is 0, and storing a key sets it back to 1. Sending the
     * stored key again is accepted without a write, and a different key is rejected until
     * DISABLE_CACHING runs.
     */
    public static String gridAuthKeyOps(Map<String, String[]> paramVsValue) throws Exception {
        // A null first value fails with this message, but a parameter key that is absent fails
        // earlier with a NullPointerException on the array index.
        String operation = Objects.requireNonNull(paramVsValue.get("operation")[0], "operation is mandatory");
        String response = null;
        try {
            SASThreadLocal.setToMainDatabase();

            SelectQuery sq = new SelectQueryImpl(new Table("GridApiAuthKey"));
            sq.addSelectColumn(Column.getColumn("GridApiAuthKey", "*"));

            DataObject dobj = DataAccess.get(sq);
            Row row = null;

            // On an empty table a row with ID 1, an empty key and caching off is inserted first,
            // so the switch below always has a row to update.
            if (!dobj.isEmpty()) {
                row = dobj.getFirstRow("GridApiAuthKey");
            } else {
                row = new Row("GridApiAuthKey");
                row.set("ID", 1);
                row.set("PUBLIC_KEY", "");
                row.set("IS_CACHEABLE", 0);
                dobj.addRow(row);
                DataAccess.add(dobj);
            }

            switch (operation) {
                case "DISABLE_CACHING": {
                    row.set("IS_CACHEABLE", 0);
                    dobj.updateRow(row);
                    DataAccess.update(dobj);
                    response = "Disable Caching Completed";
                    break;
                }
                case "ADD_AUTH_KEYS":
                case "MODIFY_AUTH_KEYS":
                    String publicKey = Objects.requireNonNull(paramVsValue.get("publicKey")[0], "public key is mandatory");

                    // The cast unboxes the column value, so IS_CACHEABLE must come back as an
                    // Integer.
                    if ((int) row.get("IS_CACHEABLE") == 0) {
                        row.set("PUBLIC_KEY", publicKey);
                        row.set("IS_CACHEABLE", 1);
                        dobj.updateRow(row);
                        DataAccess.update(dobj);
                        response = operation + " Completed";
                    } else if (publicKey.equals((String) row.get("PUBLIC_KEY"))) {
                        response = "Public key is already updated";
                    } else {
                        throw new Exception(operation + " is Not Allowed (Cacheable flag is not disabled)");
                    }
                    break;
            }
            LOGGER.log(Level.INFO, response);
            // Propagation runs after every operation that returns normally, including the "already
            // updated" case. A thrown exception skips it.
            Propagator.propagate(0L, Propagator.PropagationType.PUBLIC_KEY_CACHE_PROPAGATION);
            return response;
        } catch (Exception e) {
            response = operation + " is Failed. Ex: " + e;
            LOGGER.log(Level.SEVERE, response, e);
            throw e;
        }
    }

    /**
     * Lowercase hex, two characters per byte, high nibble first. For example, the bytes 0x0a and
     * 0xff give "0aff".
     */
    public static String BASE16_ENCODE(byte[] input) {
        char[] b16 = new char[input.length * 2];
        int low = 0;
        int high = 0;
        int i = 0;
        for (byte c : input) {

            low = c & 0x0f;   // get low nibble
            // The byte is sign-extended to int before masking. For 0xA5 (-91), the int is
            // 0xFFFFFFA5; masking with 0xf0 gives 0xA0 and the shift gives 10 ('a'). Shifting
            // without the mask would give -6 and an out-of-range index.
            high = (c & 0xf0) >> 4;   // get high nibble
            b16[i++] = HEX[high]; // set high half of byte
            b16[i++] = HEX[low]; // set low half of byte
        }
        return new String(b16);
    }

    /**
     * The input must have an even length; an odd length throws StringIndexOutOfBoundsException on
     * the last pair. Upper- and lowercase digits are both accepted, and any other character throws
     * NumberFormatException. For example, "a5" decodes to the single byte -91.
     */
    public static byte[] BASE16_DECODE(String b16str) {
        int len = b16str.length();

        byte[] out = new byte[len / 2];

        int j = 0;
        int c1;
        int c2;
        int bt;
        for (int i = 0; i < len; i = i + 2) {
            c1 = INT(b16str.charAt(i));
            c2 = INT(b16str.charAt(i + 1));

            bt = (c1 << 4) | c2;
            // The cast keeps the low 8 bits, so pairs 80 to ff become negative bytes.
            out[j++] = (byte) bt;
        }
        return out;
    }

    private static int INT(char c) {
        return Integer.decode("0x" + c);
    }

    public static void resetBackupClusterIPAndPropagate(Map<String, String[]> paramVsValue) throws Exception {
        com.adventnet.sas.provisioning.Configuration.resetBackupClusterIPAndPropagate();
    }

    public static void provisionClusterServiceForServiceType(Map<String, String[]> paramVsValue) throws Exception {
        SiteReplicationUtil.provisionClusterServiceForServiceType(paramVsValue);
    }

    public static String sgScheduleOps(Map<String, String[]> paramVsValue) throws Exception {
        String operation = Objects.requireNonNull(paramVsValue.get("operation")[0], "Operation param is mandatory");
        String response = null;
        try {
            switch (operation) {
                case "UPDATE_JOBS_IN_SCHEMA":
                    String customerIDs = Objects.requireNonNull(paramVsValue.get("customerIDs")[0], "customerIDs param is mandatory");
                    Integer isCommissionStatus = Integer.valueOf(Objects.requireNonNull(paramVsValue.get("isCommissionStatus")[0], "isCommissionStatus param is mandatory"));
                    // IDs are split on commas without trimming, so " 12" fails to parse. Customers
                    // are updated one by one, and a failure part-way leaves the earlier ones
                    // updated.
                    for (String customerID : customerIDs.split(",")) {
                        SGSchedulePopulator.updateAppJobs(Long.parseLong(customerID), isCommissionStatus);
                        LOGGER.log(Level.INFO, "SGSchedule updated for the customerID : {0}, isCommissionStatus {1}", new Object[]{customerID, isCommissionStatus});
                    }
                    response = "Jobs update completed successfully.";
                    break;
                case "UPDATE_JOBS_FOR_USER":
                    String id = Objects.requireNonNull(paramVsValue.get("userId")[0], "userId param is mandatory");
                    // All four parameters are required for every jobsOps value, even though each
                    // branch uses only some of them.
                    String jobsOps = Objects.requireNonNull(paramVsValue.get("jobsOps")[0], "jobsOps param is mandatory");
                    Long fromCustomerId = Long.parseLong(Objects.requireNonNull(paramVsValue.get("fromCustomerId")[0], "fromCustomerId param is mandatory"));
                    Long toCustomerId = Long.parseLong(Objects.requireNonNull(paramVsValue.get("toCustomerId")[0], "toCustomerId param is mandatory"));
                    // A jobsOps value matching none of these branches changes nothing and still
                    // returns the success message.
                    if (Objects.equals(jobsOps, MoveDataspaceConstants.MoveDsJobsOps.JOBS_LOCK.toString())) {
                        SGSchedulePopulator.updateAppJobs(Long.parseLong(id), fromCustomerId, MoveDataspaceConstants.JOBS_LOCK_STATUS);
                        LOGGER.log(Level.INFO, "The jobs has been Locked for  User IDs : {0}, isCommissionStatus : {1}", new Object[]{id, MoveDataspaceConstants.JOBS_LOCK_STATUS});
                    } else if (Objects.equals(jobsOps, MoveDataspaceConstants.MoveDsJobsOps.SRC_JOBS_UNLOCK.toString())) {
                        SGSchedulePopulator.updateAppJobs(Long.parseLong(id), fromCustomerId, MoveDataspaceConstants.JOBS_UNLOCK_STATUS);
                        LOGGER.log(Level.INFO, "The source jobs has been Unlocked for  User IDs : {0}, isCommissionStatus : {1}, CustomerId : {2}", new Object[]{id, MoveDataspaceConstants.JOBS_UNLOCK_STATUS, fromCustomerId});
                    } else if (Objects.equals(jobsOps, MoveDataspaceConstants.MoveDsJobsOps.DEST_JOBS_UNLOCK.toString())) {
                        SGSchedulePopulator.updateAppJobs(Long.parseLong(id), toCustomerId, MoveDataspaceConstants.JOBS_UNLOCK_STATUS);
                        LOGGER.log(Level.INFO, "The destination jobs has been Unlocked for  User IDs : {0}, isCommissionStatus : {1}, CustomerId : {2}", new Object[]{id, MoveDataspaceConstants.JOBS_UNLOCK_STATUS, toCustomerId});
                    } else if (Objects.equals(jobsOps, MoveDataspaceConstants.MoveDsJobsOps.JOBS_REMAP_TO_SOURCE.toString())) {
                        // Source and destination ids are passed in reverse order compared with the
                        // remap-to-destination branch, so the jobs move from destination back to
                        // source.
                        SGSchedulePopulator.updateSchemaIDForUser(Long.parseLong(id), toCustomerId, fromCustomerId);
                        ImportExportUtil.remapSasDefaultQueue(Long.parseLong(id), toCustomerId, fromCustomerId);
                        LOGGER.log(Level.INFO, "The jobs has been Remapped to source for  User IDs : {0}, source schema Id : {1}, destination schema Id : {2}", new Object[]{id, fromCustomerId, toCustomerId});
                    } else if (Objects.equals(jobsOps, MoveDataspaceConstants.MoveDsJobsOps.JOBS_REMAP_TO_DEST.toString())) {
                        SGSchedulePopulator.updateSchemaIDForUser(Long.parseLong(id), fromCustomerId, toCustomerId);
                        ImportExportUtil.remapSasDefaultQueue(Long.parseLong(id), fromCustomerId, toCustomerId);
                        LOGGER.log(Level.INFO, "The jobs has been Remapped to destination for  User IDs : {0}, source schema Id : {1}, destination schema Id : {2}", new Object[]{id, fromCustomerId, toCustomerId});
                    }
                    response = "Jobs update completed successfully.";
                    break;
                default:
                    throw new Exception("Invalid operation");
            }
            return response;
        } catch (Exception e) {
            response = operation + " is Failed. Ex: " + e;
            LOGGER.log(Level.SEVERE, response, e);
            throw e;
        }
    }

    public static void removeSasClusterSpace(Map<String, String[]> paramVsValue) throws Exception {
        String clusterIp = null;
        try {
            clusterIp = Objects.requireNonNull(paramVsValue.get("clusterIp")[0], "cluster IP is mandatory");
            Long cid = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId", clusterIp));
            // The dataspace name is derived from the cluster id. For example, cluster id 7 gives
            // "sas_cluster_space_7".
            String sasClusterSpace = "sas_cluster_space_" + cid;
            Long count = DBUtil.getResultSetAsLong(QueryProvider.get("com.zoho.sas.clustermigration.getDataspaceCount", clusterIp));
            Long schemaId = Long.parseLong(DBUtil.getResult(QueryProvider.get("com.zoho.sas.util.GridUtil.getCustomerIDOfSasClusterSpace", sasClusterSpace, SASInitializer.getProp("mainsiteschemaname")), 1));
            // Removal proceeds only when exactly one dataspace exists on the cluster.
            if (count != 1 || !Objects.nonNull(schemaId)) {
                throw new Exception("Either 'sas_cluser_space_" + cid + "' does not exist (or) more than one dataspaces exist. Retry again after removing other dataspaces if exist and check whether the cluster " + clusterIp + " does have sas_cluster_space to remove.");
            }
            Object jbossdbTL = null;
            try {
                // The bulk export job id is read inside the dataspace's own context. The previous
                // thread local is restored afterwards, even on failure.
                jbossdbTL = SASThreadLocal.setThreadLocalForDomain(sasClusterSpace);
                String jobId = DBUtil.getResult(QueryProvider.get("com.zoho.sas.util.GridUtil.getJobIDFromFeatureDetails"), 1);
                LOGGER.log(Level.INFO, "Job ID for Bulk Export process is {0}", jobId);
                if (Objects.nonNull(jobId)) {
                    disableSasClusterJob(Long.parseLong(jobId));
                    LOGGER.log(Level.INFO, "Bulk Import export job disabled.");
                }
            } finally {
                if (Objects.nonNull(jbossdbTL)) {
                    SASThreadLocal.setThreadLocal(jbossdbTL);
                }
            }
            // The schema name is read before the organization mapping is deleted, because the
            // audit message needs it.
            String schemaName = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.signup.DBImportExport.GetSourceSchemaName", schemaId), 1);
            SGSchedulePopulator.updateAppJobs(schemaId, 0);
            DBUtil.executeUpdate("delete from AaaOrganization where ORG_ID = " + schemaId);
            LOGGER.log(Level.INFO, "Dataspace mapping for sas cluster dataspace and its schema whose CUSTOMERID:{0} is removed", schemaId);
            APIFactory.getAuditLocal().audit("The " + sasClusterSpace + " and it's schema mapping - " + schemaName + " is removed", clusterIp, "Removal of Sas Cluster Space");
        } catch (Exception e) {
            String msg = "Problem occurred on removing sas cluser space in cluster " + clusterIp + " with exception: " + e.getMessage();
            APIFactory.getAuditLocal().audit(msg);
            LOGGER.log(Level.SEVERE, msg, e);
            throw e;
        }
    }

    public static String auditAction(Map<String, String[]> paramsVsValue) throws Exception {
        String appname = Objects.requireNonNull(paramsVsValue.get("appname")[0], "clusterIp is mandatory");
        String operation = Objects.requireNonNull(paramsVsValue.get("operation")[0], "clusterIp is mandatory");
        String tableName = Objects.requireNonNull(paramsVsValue.get("tableName")[0], "clusterIp is mandatory");
        String auditMsg = "Existing audits successfully moved to " + tableName + " table. You can view it through SQLConsole.";
        String srcTableName = "GridServerAudit";
        // flushTable creates an empty copy of GridServerAudit, then renames the current table to
        // tableName and the copy to GridServerAudit. Existing audits stay under the new name, and
        // new audits go to a fresh table.
        if (operation.equals("flushTable")) {
            Object tl = null;
            try {
                tl = SASThreadLocal.setToMainDatabase();
                SASThreadLocal.setThreadLocalForISU(true);
                DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.CreateTempTableLikeSrcTable", srcTableName + "_Temp", srcTableName));
                DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.RenameSrcTableThenTempTable", srcTableName, tableName, srcTableName + "_Temp", srcTableName));
            } finally {
                // Always restores the caller's thread local, so the main-database and ISU settings
                // do not leak past this call.
                SASThreadLocal.setThreadLocal(tl);
            }
            LOGGER.info(auditMsg);
            APIFactory.getAuditLocal().audit(auditMsg);
        } else if ((tableName.startsWith("GridServerAudit_") || tableName.startsWith("gridserveraudit_"))
                && tableName.matches("\\w+")) {
            // the name goes into the drop statement as is, so only plain identifiers are accepted
            auditMsg = tableName + " table purged successfully";
            Object tl = null;
            try {
                tl = SASThreadLocal.setToMainDatabase();
                SASThreadLocal.setThreadLocalForISU(true);
                DBUtil.executeUpdate("drop table " + tableName);
            } finally {
                SASThreadLocal.setThreadLocal(tl);
            }
            LOGGER.log(Level.INFO, auditMsg);
            APIFactory.getAuditLocal().audit(auditMsg);
        } else {
            throw new Exception("Table name is null or invalid!" + tableName);
        }
        return "redirect";
    }

    /**
     * Loads and decrypts the CA key and passphrase once, then returns the same shared map to every
     * caller. If the table is empty or both columns are null, the map stays empty and each later
     * call queries again.
     */
    public static Map<String, String> getCAKey() throws Exception {
        if (caKeyAndPass.isEmpty()) {
            synchronized (caKeyAndPass) {
                if (caKeyAndPass.isEmpty()) {
                    SelectQuery sq = new SelectQueryImpl(new Table("GridCertificateAuthority"));
                    sq.addSelectColumn(Column.getColumn("GridCertificateAuthority", "*"));
                    DataObject dobj = DataAccess.get(sq);
                    if (!dobj.isEmpty()) {
                        Row row = dobj.getFirstRow("GridCertificateAuthority");
                        String caKey = (String) row.get("CA_KEY");
                        if (Objects.nonNull(caKey)) {
                            caKeyAndPass.put("CA_KEY", com.adventnet.sas.provisioning.Configuration.decrypt(caKey));
                        }
                        String passPhrase = (String) row.get("CA_PASSPHRASE");
                        if (Objects.nonNull(passPhrase)) {
                            caKeyAndPass.put("CA_PASSPHRASE", com.adventnet.sas.provisioning.Configuration.decrypt(passPhrase));
                        }
                    } else {
                        LOGGER.log(Level.INFO, "The CA Key is not available.");
                    }
                }
            }
        }
        return caKeyAndPass;
    }

    public static String commitSchemaCreation(Map<String, String[]> paramVsValue) throws Exception {
        String result = null;
        String destClusterIp = null;
        try {
            destClusterIp = Objects.requireNonNull(paramVsValue.get("clusterIp")[0], "cluster IP is mandatory");
            String userSchemaName = Objects.requireNonNull(paramVsValue.get("schemaName")[0], "Schema name is mandatory");
            String dbCount = Objects.requireNonNull(paramVsValue.get("dbCount")[0], "DB Count no. is mandatory");

            Long seqId = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.GetIdOfSeqState"));
            // Grid number is the sequence id divided by 9,000,000, plus one. For example,
            // 18,500,000 gives 2 + 1 = 3.
            Long gridNumber = ((seqId / 9000000L) + 1L);
            int isNewSchema = 1;

            // createAndTransfer of reference db in destination cluster
            List refDetail = SASUtil.getReferenceDBDetails();        // Will return the reference db details.
            String refSchemaClusterIp = (String) refDetail.get(0);
            String referenceSchemaName = (String) refDetail.get(1);
            Long mainRefCustomerID = (Long) refDetail.get(2);

            LOGGER.log(Level.INFO, "Reference Cluster IP: {0} Reference DB Name: {1}", new Object[]{refSchemaClusterIp, referenceSchemaName});

            // The reference schema is copied and loaded into the destination cluster before the
            // user schema's account data is loaded.
            AccountSizingUtil.createAndTransfer(refSchemaClusterIp, referenceSchemaName, destClusterIp, false, true);
            AccountSizingUtil.flushAndLoad(referenceSchemaName, refSchemaClusterIp, mainRefCustomerID, destClusterIp);

            AccountSizingUtil.loadJbossDBAccData(userSchemaName, destClusterIp);

            // Get the DB service id of the destination cluster.
            Long destDBMasterID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.grid.util.AccountUtil.GetDBServiceIdForIp", destClusterIp));
            // dbCount is trimmed and parsed, so a non-numeric value fails before the insert.
            // String values go through sqlStringLiteral; BATCHNUMBER is fixed at 10 and
            // SUBSCRIPTIONSCHEMATYPE at 1.
            String insertOffLineAccDetailQuery = "insert into OffLineAccountDetails (DBCOUNT,DBNAME,BATCHNUMBER,ADDRESS,SUBSCRIPTIONSCHEMATYPE,STATUS,GRIDNUMBER,CLUSTERID) values(" + Long.parseLong(dbCount.trim()) + "," + sqlStringLiteral(userSchemaName) + ",10," + sqlStringLiteral(destClusterIp) + ",1, " + isNewSchema + " ," + gridNumber + "," + destDBMasterID + ")";
            int rowsUpdated = DBUtil.executeUpdate(insertOffLineAccDetailQuery);
            // Exactly one inserted row counts as success.
            if (rowsUpdated != 1) {
                throw new Exception("Problem occurred on inserting the record in OffLineAccountDetails table, the rowsUpdated value is : " + rowsUpdated);
            }
            commitAccountCreation("Skip Acc Creation Status");

            LOGGER.log(Level.INFO, "Schema committed successfully for the cluster : {0} , user schema name : {1}", new Object[]{destClusterIp, userSchemaName});
            // On success this returns null; result is set only on failure.
            return result;
        } catch (Exception e) {
            result = "Problem occurred on commiting schema creation for cluster IP " + destClusterIp + ". Message:" + e;
            LOGGER.log(Level.SEVERE, result, e);
            throw e;
        }
    }

    /**
     * Wraps the value in single quotes, doubling backslashes and single quotes. For example, a'b\c
     * becomes 'a''b\\c'. A null value throws NullPointerException.
     */
    private static String sqlStringLiteral(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * Creating the customer, adding its dedicated CustomerDatabase row and incrementing the
     * cluster's total database count run in one transaction, and any failure rolls all of them
     * back.
     */
    public static void commitReferenceSchema(Map<String, String[]> paramVsValue) throws Exception {
        String destClusterIp = null;
        TransactionManager tm = null;
        try {
            destClusterIp = Objects.requireNonNull(paramVsValue.get("clusterIp")[0], "cluster IP is mandatory");
            String refSchemaName = Objects.requireNonNull(paramVsValue.get("schemaName")[0], "Ref Schema name is mandatory");
            tm = SASPersistenceUtil.getTransactionManager();
            tm.begin();
            Long clusId = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId", destClusterIp));
            DataObject dataObject = DataAccess.constructDataObject();
            Long custId = AccountUtil.createCustomer();
            Row cdatabase = new Row("CustomerDatabase");
            cdatabase.set("CUSTOMERID", custId);
            cdatabase.set("DBMASTERID", clusId);
            cdatabase.set("SCHEMANAME", refSchemaName);
            cdatabase.set("DEDICATEDDATABASE",1);
            dataObject.addRow(cdatabase);
            SASPersistenceUtil.getPersistence().add(dataObject);

            LOGGER.info("Incrementing the total DBs by 1 for " + destClusterIp + " IP for ref db creation.");
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.accounts.AccountUtil.IncrementTotalDatabase", clusId));
            tm.commit();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Problem while adding reference schema entry in the CustomerDatabase table of clusterIP : " + destClusterIp, ex);
            // tm is still null if the failure happened before the transaction manager was
            // obtained, for example on a missing parameter.
            if (tm != null) {
                tm.rollback();
            }
            throw ex;
        }
    }

}

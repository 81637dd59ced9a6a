package com.zoho.sas.util;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.moveds.AbstractMoveDataspace;
import com.adventnet.sas.moveds.MoveDataspaceUtil;
import com.adventnet.sas.moveds.MoveDsCrossGrid;
import com.adventnet.sas.moveds.MysqlMoveDataspace;
import com.adventnet.sas.signup.SASUtil;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import jakarta.transaction.TransactionManager;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GridUtil {
    private static final Logger LOGGER = Logger.getLogger(GridUtil.class.getName());

    public static void initiateDeltaSync(Map<String, String[]> paramVsValue) throws Exception {
        try {
            JSONObject masterStatus = null;
            Long refZacId = null;
            SASThreadLocal.setToMainDatabase();
            Long jId = null;
            String[] poolAndRepetition = checkAndValidateThreadpool();
            String threapoolName = poolAndRepetition[0];
            // A missing key throws NullPointerException at the array access. The message only
            // shows when the key exists with a null first value.
            String dbType = Objects.requireNonNull(paramVsValue.get("dbType")[0], "db type is mandatory");
            String rootPassword = com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password");
            boolean isMockMoveds = false;
            if (paramVsValue.containsKey("jobId")) {
                jId = Long.parseLong(paramVsValue.get("jobId")[0]);
            }
            String sql = QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.GetDataspaceToRevert");
            // A jobId marks a resume. Only status and scheduling are redone, and masterStatus and
            // refZacId are not read.
            boolean resumeBinlogParser = Objects.nonNull(jId);
            if (!resumeBinlogParser) {
                masterStatus = new JSONObject(Objects.requireNonNull(paramVsValue.get("masterStatus")[0], "Master status is mandatory"));
                refZacId = Long.parseLong(Objects.requireNonNull(paramVsValue.get("refZacId")[0], "ZAC id is mandatory"));
                // refZacId is already a parsed Long, so only a number is appended to the query.
                sql += " AND REF_ZAC_ID = " + refZacId;
                // Five columns per row. 0 is a user id, 1 and 2 are the from and to cIds, 3 is the
                // job id, and 4 is the info JSON.
                List<List<String>> list = DBUtil.getResultAsList(sql, 5);
                HashMap<String, StringJoiner> cIdsvsUserId = new HashMap<>();
                HashMap<String, String> cIdsVsallocatedNodes = new HashMap<>();
                HashMap<Long, HashMap<String, String>> toCIdToDestDetails = new HashMap<>();
                for (List<String> row : list) {
                    // The previous iteration switched the thread to a destination database, so
                    // each row starts again from the main database.
                    SASThreadLocal.setToMainDatabase();
                    JSONObject info = new JSONObject(row.get(4));
                    String destSchema = null;
                    String destClusterIp = null;
                    String destMasterId = null;
                    isMockMoveds = info.optBoolean("isMockMoveds");
                    if (isMockMoveds) {
                        destSchema = info.getString("destSchema");
                        destClusterIp = info.getString("destClusterIP");
                        destMasterId = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.moveds.AbstractMoveDataspace.getMasterIdFromIP", destClusterIp), 1);
                        HashMap<String, String> destDetails = new HashMap<>();
                        destDetails.put("destSchema", destSchema);
                        destDetails.put("destMasterId", destMasterId);
                        // Keyed by destination cId so the grouping loop can find the mock
                        // destination by the second half of its key.
                        toCIdToDestDetails.put(Long.parseLong(row.get(2)), destDetails);
                        SASThreadLocal.setThreadLocal(Long.valueOf(Long.parseLong(destMasterId)), destSchema);
                    } else {
                        destSchema = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.DestinationSchema", row.get(2)), 1);
                        SASThreadLocal.setThreadLocal(Long.valueOf(Long.parseLong(row.get(2))));
                    }
                    String allocatedNode = info.optString("allocatedNode");
                    if (!Objects.isNull(allocatedNode) && !allocatedNode.isEmpty()) {
                        Connection interMediateNodeCon = null;
                        try {
                            interMediateNodeCon = DBUtil.getConnection("MYSQL", allocatedNode, rootPassword);
                            MoveDataspaceUtil.execute("USE " + quoteIdentifier(destSchema), interMediateNodeCon);
                            // Both the table and a row for this job id must exist before the row
                            // is skipped. A table without the job row still gets a new position
                            // inserted.
                            if (MoveDataspaceUtil.hasResult(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.ShowTables", "MoveDsBinlogPos_" + refZacId), interMediateNodeCon) &&
                                    MoveDataspaceUtil.hasResult(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.selectMoveDsBinlogPosTable", refZacId, row.get(3)), interMediateNodeCon)) {
                                LOGGER.info("Delta sync account remap for jobId(" + row.get(3) + ") is already in process, hence skipping.");
                                continue;
                            }
                        } finally {
                            DBUtil.safeClose(null, null, interMediateNodeCon);
                        }
                    } else if (DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.ShowTables", "MoveDsBinlogPos_" + refZacId)) &&
                            DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.selectMoveDsBinlogPosTable", refZacId, row.get(3)))) {
                        LOGGER.info("Delta sync account remap for jobId(" + row.get(3) + ") is already in process, hence skipping.");
                        continue;
                    }
                    // Users are grouped by source and destination pair, so each pair gets one job.
                    // For example, rows (u1,12,34) and (u2,12,34) become key "12_34" with users
                    // "u1,u2".
                    String fromCIdvsToCId = row.get(1) + "_" + row.get(2);
                    if (cIdsvsUserId.containsKey(fromCIdvsToCId)) {
                        cIdsvsUserId.get(fromCIdvsToCId).add(row.get(0));
                    } else {
                        cIdsvsUserId.put(fromCIdvsToCId, new StringJoiner(",").add(row.get(0)));
                    }
                    // If rows in one group name different nodes, the last row read decides the
                    // node.
                    cIdsVsallocatedNodes.put(fromCIdvsToCId, allocatedNode);
                }
                // Each pair commits in its own transaction. A failure rolls back only the current
                // pair and rethrows, so pairs handled earlier stay committed.
                for (String fromCIdvsToCId : cIdsvsUserId.keySet()) {
                    SASThreadLocal.setToMainDatabase();
                    jId = SASPersistenceUtil.getNextSequenceValue();
                    TransactionManager tm = DataAccess.getTransactionManager();
                    Object obj = null;
                    try {
                        tm.begin();
                        // The part after "_" is the destination cId, which is also the key used
                        // when the map was filled.
                        HashMap<String, String> destDetails = toCIdToDestDetails.get(Long.parseLong(fromCIdvsToCId.split("_")[1]));
                        String destSchema = isMockMoveds ? destDetails.get("destSchema") :
                        DBUtil.getResult(QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.DestinationSchema", fromCIdvsToCId.split("_")[1]), 1);
                        DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.GridUtil.updateAccImportExportJobId", jId, cIdsvsUserId.get(fromCIdvsToCId)) + " AND REF_ZAC_ID = " + refZacId);
                        // The value returned here is handed back to setThreadLocal in the finally
                        // block, after the pair succeeds or fails.
                        obj = isMockMoveds ? SASThreadLocal.setThreadLocal(Long.valueOf(Long.parseLong(destDetails.get("destMasterId"))), destSchema) :  SASThreadLocal.setThreadLocal(Long.valueOf(Long.parseLong(fromCIdvsToCId.split("_")[1])));
                        String intermediateNode = cIdsVsallocatedNodes.get(fromCIdvsToCId);
                        if (!Objects.isNull(intermediateNode) && !intermediateNode.isEmpty() ) {
                            Connection intermediateNodeCon = null;
                            try {
                                intermediateNodeCon = DBUtil.getConnection("MYSQL", intermediateNode, rootPassword);
                                List<String> sqls = new ArrayList<>();
                                sqls.add("USE " + quoteIdentifier(destSchema));
                                sqls.add(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.createMoveDsBinlogPosTable", refZacId));
                                // The position goes through Long so only digits reach the SQL, and
                                // the file name is quoted as a literal. A non-numeric position
                                // throws and rolls back this pair.
                                sqls.add(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.insertMoveDsBinlogPos", refZacId, jId, quoteLiteral(masterStatus.getString(com.adventnet.sas.provisioning.Configuration.BINLOG_STATUS.File.name)), String.valueOf(Long.parseLong(masterStatus.getString(com.adventnet.sas.provisioning.Configuration.BINLOG_STATUS.Position.name)))));
                                MoveDataspaceUtil.executeUpdate(sqls, intermediateNodeCon);
                            } finally {
                                DBUtil.safeClose(null, null, intermediateNodeCon);
                            }
                        } else {
                            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.createMoveDsBinlogPosTable", refZacId));
                            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.insertMoveDsBinlogPos", refZacId, jId, quoteLiteral(masterStatus.getString(com.adventnet.sas.provisioning.Configuration.BINLOG_STATUS.File.name)), String.valueOf(Long.parseLong(masterStatus.getString(com.adventnet.sas.provisioning.Configuration.BINLOG_STATUS.Position.name)))));
                        }
                        // Only MYSQL gets a scheduled job. Other types still get the new job id
                        // and binlog position but no job.
                        if (dbType.equals("MYSQL")) {
                            // The job is registered in the main database, not the destination
                            // selected above.
                            SASThreadLocal.setToMainDatabase();
                            addOneTimeJob(jId, MysqlMoveDataspace.class.getName(), threapoolName);
                        }
                        LOGGER.info("Added a one time job for the move dataspace delta sync account remap of job id " + jId + " for user domain ids: " + cIdsvsUserId.get(fromCIdvsToCId));
                        tm.commit();
                    } catch (Exception e) {
                        String msg = "Exception while adding delta sync one time job for user ids : " + cIdsvsUserId.get(fromCIdvsToCId);
                        LOGGER.log(Level.SEVERE, msg + e.getMessage(), e);
                        tm.rollback();
                        throw e;
                    } finally {
                        SASThreadLocal.setThreadLocal(obj);
                    }
                }
            } else {
                TransactionManager tm = DataAccess.getTransactionManager();
                try {
                    tm.begin();
                    // Status 1 is set inside the same transaction that re-adds the job, so a
                    // failed add leaves the status unchanged.
                    AbstractMoveDataspace.updateStatus(1, jId);
                    if (dbType.equals("MYSQL")) {
                        addOneTimeJob(jId, MysqlMoveDataspace.class.getName(), threapoolName);
                    }
                    LOGGER.info("Delta sync resumed for jobId: " + jId);
                    tm.commit();
                } catch (Exception e) {
                    String msg = "Exception while resuming delta sync one time job for job id : " + jId;
                    LOGGER.log(Level.SEVERE, msg + e.getMessage(), e);
                    tm.rollback();
                    throw e;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            String msg = "Exception while initiating  Delta sync account remap";
            throw e;
        }
    }

    public static String movedsOps(Map<String, String[]> paramVsValue) throws Exception {
        try {
            String type = Objects.requireNonNull(paramVsValue.get("type")[0], "type is mandatory");
            LOGGER.info("MovedsOps Type: " + type);
            // The type string must match the callers' spelling exactly.
            if (type.equals("vaidateThreadPool")) {
                checkAndValidateThreadpool();
                LOGGER.info("Move dataspace prevalidation complete");
                return "Move dataspace ops executed.";
            } else if (type.equals("installMaster")) {
                JSONObject params = new JSONObject(Objects.requireNonNull(paramVsValue.get("paramsObj")[0], "params is mandatory"));
                // optString returns an empty string for a missing key, so these checks never fail.
                // An absent value arrives as "".
                String nodeIp = Objects.requireNonNull(params.optString("nodeIp"), "nodeIp is mandatory");
                String dbVersion = Objects.requireNonNull(params.optString("dbVersion"), "dbVersion is mandatory");
                String clusterIP = Objects.requireNonNull(params.optString("clusterIP"), "clusterIP is mandatory");
                MysqlMoveDataspace.installMysql(nodeIp, dbVersion, clusterIP);
                return "Move dataspace ops executed.";
            } else if (type.equals("createSchema")) {
                JSONObject params = new JSONObject(Objects.requireNonNull(paramVsValue.get("paramsObj")[0], "params is mandatory"));
                String destSchema = Objects.requireNonNull(params.optString("schemaType"), "schemaType is mandatory");
                String dsName = Objects.requireNonNull(params.optString("dsName"), "dsName is mandatory");
                String destCip = Objects.requireNonNull(params.optString("destClusterIP"), "destClusterIP is mandatory");
                String gridNumber = params.optString("destGridNumber");
                destSchema =  createSchema(destSchema, dsName, destCip, false, gridNumber);
                return "destSchemaRes=" + destSchema;
            } else if (type.equals("getReferenceDBDetails")) {
                List refDetail = SASUtil.getReferenceDBDetails();
                return "refScheaDetails=" + AbstractMoveDataspace.joiner(",", refDetail);
            } else if (type.equals("checkMockMovedsBuild")) {
                // Answers "true" unconditionally, which tells callers this build handles mock move
                // dataspace.
                return "true";
            }
            else {
                throw new Exception("Unknown type : " + type);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while performing move dataspace operation. Ex", ex);
            throw ex;
        }
    }

    public static void resumeMoveDsCrossGridOps(Map<String, String[]> paramVsValue) throws Exception {
        Long refZacId = Long.parseLong(Objects.requireNonNull(paramVsValue.get("refZacId")[0], "refZacId is mandatory"));
        SASThreadLocal.setToMainDatabase();
        String[] poolAndRepetition = checkAndValidateThreadpool();
        String threapoolName = poolAndRepetition[0];
        TransactionManager tm = DataAccess.getTransactionManager();
        try {
            tm.begin();
            // Only suspended or suspended-mail-sent jobs are picked up. Details are updated and
            // every job is re-added in one transaction, so either all resume or none do.
            List<String> jobIds = DBUtil.getResults(QueryProvider.get("com.adventnet.sas.moveds.GridUtil.getJobIdAndOpsType", refZacId) + " AND STATUS IN ("
            + MoveDataspaceUtil.joiner(",", Arrays.asList(MoveDsCrossGrid.MoveDsCrossGridStatus.SUSPENDED.getId(), MoveDsCrossGrid.MoveDsCrossGridStatus.SUSPENDED_MAIL_SENT.getId()))
            + ")", 1);
            MoveDsCrossGrid.updateMoveDsCrossGridDetails(refZacId, jobIds);
            for (String jobId : jobIds) {
                addOneTimeJob(Long.parseLong(jobId), MoveDsCrossGrid.class.getName(), threapoolName);
            }
            tm.commit();
        } catch (Exception e) {
            String msg = "Exception while resuming MoveDsCrossGrid ops.";
            LOGGER.log(Level.SEVERE, msg + "for ref zac Id : " + refZacId + e.getMessage(), e);
            tm.rollback();
            throw e;
        }
    }

    public static void moveDsCrossGridOps(Map<String, String[]> paramVsValue) throws Exception {
        try {
            // userIds and dsNames are parallel arrays matched by index, and their elements must be
            // JSON strings or the casts below throw.
            JSONObject input = new JSONObject(Objects.requireNonNull(paramVsValue.get("dataspaceDetails")[0], "dataspaceDetails is mandatory"));
            Long refZacId = Long.parseLong(Objects.requireNonNull(paramVsValue.get("refZacId")[0], "refZacId is mandatory"));
            Integer opsType = Integer.parseInt(Objects.requireNonNull(paramVsValue.get("opsType")[0], "opsType is mandatory"));
            JSONArray userIds = new JSONArray(Objects.requireNonNull(paramVsValue.get("userIds")[0], "userIds is mandatory"));
            JSONArray dsNames = new JSONArray(Objects.requireNonNull(paramVsValue.get("dsNames")[0], "dsNames is mandatory"));
            SASThreadLocal.setToMainDatabase();
            String[] poolAndRepetition = checkAndValidateThreadpool();
            String threapoolName = poolAndRepetition[0];
            Map<Long, Long> userIdVsJobId = new HashMap<>();
            Map<String, Long> srcDestDbIdVsJobId = new HashMap<>();
            Map<Long, JSONObject> idVsInput = new HashMap<>();
            for (int userIdInd = 0; userIdInd < userIds.length(); userIdInd++) {
                Long userId = Long.parseLong((String) userIds.get(userIdInd));
                String dsName = (String) dsNames.get(userIdInd);
                List<List<String>> res = DBUtil.getResultAsList(
                        QueryProvider.get("com.adventnet.sas.moveds.GridUtil.getJobIdAndOpsType", refZacId) + " AND STATUS NOT IN ("
                + MoveDataspaceUtil.joiner(",", Arrays.asList(MoveDsCrossGrid.MoveDsCrossGridStatus.SUSPENDED.getId(), MoveDsCrossGrid.MoveDsCrossGridStatus.SUSPENDED_MAIL_SENT.getId()))
                + ")" + " AND USERID = " + userId, 3);
                // A non-suspended row with the same opsType means this operation is already queued
                // for the user, so the user is dropped from this request.
                if (Objects.nonNull(res) && !res.isEmpty() && opsType.equals(Integer.parseInt(res.get(0).get(1)))) {
                    LOGGER.log(Level.INFO, "MoveDsCrossGrid Ops : {0} has been already added for {1}, RefZacId : {2}", new Object[] {MoveDsCrossGrid.MoveDsCrossGridOpsType.getType(opsType).name(), dsName, refZacId});
                    // keep both arrays aligned and revisit the shifted index
                    userIds.remove(userIdInd);
                    dsNames.remove(userIdInd);
                    userIdInd--;
                } else {
                    JSONObject dsDetail = input.getJSONObject(dsName);
                    // A row that already exists with a different opsType keeps its job id. The
                    // stored detail is the base, and keys in the new request overwrite it.
                    if (Objects.nonNull(res) && !res.isEmpty()) {
                        userIdVsJobId.put(userId, Long.parseLong(res.get(0).get(0)));
                        JSONObject prevDsDetail = new JSONObject(res.get(0).get(2));
                        for (Iterator<String> keys = dsDetail.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            prevDsDetail.put(key, (Object) dsDetail.get(key));
                        }
                        dsDetail = prevDsDetail;
                    }
                    if (opsType.equals(MoveDsCrossGrid.MoveDsCrossGridOpsType.DELTA_SYNC.getId())) {
                        Long srcSchemaId = dsDetail.getLong("srcSchemaCId");
                        Long destSchemaId = dsDetail.getLong("destSchemaCId");
                        // Users whose source and destination schema ids match share one job id.
                        // For example, two users both on "5_9" get the same sequence value. This
                        // replaces any job id reused from an existing row.
                        srcDestDbIdVsJobId.putIfAbsent(srcSchemaId + "_" + destSchemaId, SASPersistenceUtil.getNextSequenceValue());
                        userIdVsJobId.put(userId, srcDestDbIdVsJobId.get(srcSchemaId + "_" + destSchemaId));
                    }
                    // The same additional parameters are merged into every user's detail and
                    // override keys of the same name.
                    if (Objects.nonNull(paramVsValue.get("addlParams"))) {
                        JSONObject addlParams = new JSONObject(paramVsValue.get("addlParams")[0]);
                        for (Iterator<String> keys = addlParams.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            dsDetail.put(key, (Object) addlParams.get(key));
                        }
                    }
                    idVsInput.put(userId, dsDetail);
                }
            }
            // Reads and merging above ran outside this transaction. Only inserts, updates and
            // scheduling are inside it.
            TransactionManager tm = DataAccess.getTransactionManager();
            try {
                tm.begin();
                // A set, so a job id shared by several delta-sync users is scheduled only once.
                HashSet<Long> jobIds = new HashSet<>();
                for (int userIdInd = 0; userIdInd < userIds.length(); userIdInd++) {
                    Long userId = Long.parseLong((String) userIds.get(userIdInd));
                    String dsName = (String) dsNames.get(userIdInd);
                    Long jobId = userIdVsJobId.get(userId);
                    JSONObject dsDetail = idVsInput.get(userId);
                    // No job id yet means a new row. Otherwise the existing row for this user and
                    // job is updated.
                    if (Objects.isNull(jobId)) {
                        jobId = SASPersistenceUtil.getNextSequenceValue();
                        MoveDsCrossGrid.addMoveDsCrossGridDetails(userId, opsType, jobId, dsDetail.toString(), refZacId, dsName);
                    } else {
                        MoveDsCrossGrid.updateMoveDsCrossGridDetails(opsType, jobId, dsDetail.toString(), refZacId, userId);
                    }
                    if (opsType.equals(MoveDsCrossGrid.MoveDsCrossGridOpsType.DELTA_SYNC.getId())) {
                        Connection destCon = null;
                        try {
                            // The destination root password is stored encrypted in the per-user
                            // detail and decrypted only for this connection.
                            destCon = DBUtil.getConnection("MYSQL", dsDetail.getString("destClusterIP"),
                                    com.adventnet.sas.provisioning.Configuration.decrypt(dsDetail.getString("destRootPassword")));
                            List<String> sqls = new ArrayList<>();
                            JSONObject masterStatus = dsDetail.getJSONObject("masterStatus");
                            sqls.add("USE " + quoteIdentifier(dsDetail.getString("destSchema")));
                            sqls.add(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.createMoveDsBinlogPosTable", refZacId));
                            // Here masterStatus keys are the literal "File" and "Position". The
                            // position is parsed to Long so only digits reach the SQL.
                            sqls.add(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.insertMoveDsBinlogPos", refZacId, jobId, quoteLiteral(masterStatus.getString("File")), String.valueOf(Long.parseLong(masterStatus.getString("Position")))));
                            MoveDataspaceUtil.executeUpdate(sqls, destCon);
                        } finally {
                            DBUtil.safeClose(null, null, destCon);
                        }
                    }
                    jobIds.add(jobId);
                }
                for (Long jobId : jobIds) {
                    addOneTimeJob(jobId, MoveDsCrossGrid.class.getName(), threapoolName);
                    // dsNames is logged as the whole array, so every job line lists all names in
                    // the request.
                    LOGGER.log(Level.INFO, "Added a one time job for MoveDsCrossGrid {0} operation job id {1} for ZacId: {2} User names : {3}", new Object[] {MoveDsCrossGrid.MoveDsCrossGridOpsType.getType(opsType).name(), jobId, refZacId, dsNames});
                }
                tm.commit();
            } catch (Exception e) {
                String msg = "Exception while adding MoveDsCrossGrid " + opsType + " operation one time job";
                LOGGER.log(Level.SEVERE, msg + "for ref zac Id : " + refZacId + " LoginNames : " + dsNames + e.getMessage(), e);
                tm.rollback();
                throw e;
            }
        } catch (Exception e) {
            String msg = "Exception while initiating  Move Dataspace CrossGrid operation";
            LOGGER.log(Level.SEVERE, msg + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Wraps a name as a backtick-quoted identifier with inner backticks doubled. For example, a`b
     * becomes `a``b`.
     */
    private static String quoteIdentifier(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    /**
     * Wraps a value as a single-quoted literal, doubling backslashes and single quotes. For
     * example, a'b\c becomes 'a''b\\c'. Doubling backslashes keeps MySQL's backslash escapes from
     * changing the value.
     */
    private static String quoteLiteral(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

}

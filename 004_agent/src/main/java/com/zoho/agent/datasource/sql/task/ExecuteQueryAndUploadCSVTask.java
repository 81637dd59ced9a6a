/*
 * Runs the select query of each module of a SQL data source, writes each result to a CSV file and
 * uploads that file to the data sink. processDBModulesAndPushDataToZR loops over the modules and
 * calls createCSVAndUpload once per module. That method turns its own failures into a status
 * entry, so one failing table does not stop the rest. The entries are gathered into a RESULT array
 * next to CONNECTIONID, e.g.
 * {"RESULT":[{"IMPORTTYPE":...,"STATUS":...,"OBJID":7}],"CONNECTIONID":12}.
 */
package com.zoho.agent.datasource.sql.task;

import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.constants.DBConstants;
import com.zoho.agent.csv.FileUtil;
import com.zoho.agent.datasource.constants.ZROPDSConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.SQL;
import com.zoho.agent.datasource.sql.util.CSVWriter;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.factory.DataSourceFactory;
import com.zoho.agent.intrface.AgentDSInterfaceUtil;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.FailureTaskResponse;
import com.zoho.agent.task.SuccessTaskResponse;
import com.zoho.agent.task.intrface.AgentTaskResponse;
import com.zoho.agent.util.AgentTaskUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExecuteQueryAndUploadCSVTask extends AbstractSQLTask implements DBConstants {
    public ExecuteQueryAndUploadCSVTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    public ExecuteQueryAndUploadCSVTask(long agentId, DBDataSource dbDataSource) throws Exception {
        super(agentId, dbDataSource);
    }

    /**
     * The catches here handle only failures that escape the per-module handling, and the whole
     * task then fails instead of reporting per table.
     */
    @Override
    protected AgentTaskResponse performTask() {
        AgentTaskResponse agentTaskResponse = null;
        // The SQL object is built outside the try, so anything thrown while creating it is not
        // turned into a FailureTaskResponse here.
        SQL sql = DataSourceFactory.getSQLDataSource(getDBDataSource().getSQLCredential());
        try {
            agentTaskResponse = processDBModulesAndPushDataToZR(sql);
        } catch (ZRAgentException e) {
            ZDBLoggerUtil.logErrorMessage(e);
            agentTaskResponse = new FailureTaskResponse(this, e);
        } catch (final Exception ex) {
            FailureTaskResponse failureTaskResponse = new FailureTaskResponse(this, new ZRAgentException(
                    AgentTaskUtil.UNKNOWN_ERROR, new Object[]{ex.getMessage()}, null));
            agentTaskResponse = failureTaskResponse;
        }
        return agentTaskResponse;
    }
    private AgentTaskResponse processDBModulesAndPushDataToZR(SQL sql) throws Exception {
        JSONObject resultJson = new JSONObject();
        DBDataSource dbDataSource = getDBDataSource();
        List<DBModule> dbModuleList = dbDataSource.getDbModules();
        Long connectorId = dbDataSource.getConnectionId();
        JSONArray outputArray = new JSONArray();
        // getSelectQuery is evaluated as an argument before createCSVAndUpload runs, so an
        // exception from it skips that method's catches and fails the whole task. Result entries
        // keep the order of getDbModules.
        for (DBModule dbModule : dbModuleList) {
            outputArray.put(createCSVAndUpload(sql, dbModule.getImportParams(), dbModule.getSelectQuery(sql), dbModule.getTableNameInReports(), dbModule.getModuleId(), dbModule.getImportType()));
        }
        resultJson.put("RESULT", outputArray);
        resultJson.put("CONNECTIONID", connectorId);
        SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
        successTaskResponse.setResponse(resultJson);
        return successTaskResponse;
    }
    /**
     * Always returns a JSON entry and never lets a ZRAgentException or other Exception escape;
     * only a JSONException from the put calls in the catch blocks can propagate.
     */
    private JSONObject createCSVAndUpload(SQL sql, Map<String, String> importParams, String query, String reportsTableName, Long objId, String importType) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        try {
            // The file name is derived from the sink credential and the reports table name, so two
            // modules that share a reports table name may map to the same file.
            String csvFileName = FileUtil.getCSVFileName(getDBDataSource().getDataSinkCredential(), reportsTableName, ZROPDSConstants.DsType.SQL);
            jsonObject.put("IMPORTTYPE", importType);
            File fileObj = FileUtil.getCSVFileObject(csvFileName);
            // The writer returned after filling fileObj is handed to the uploader along with the
            // file, so the upload uses what the writer recorded while writing.
            CSVWriter csvWriter = sql.writeQueryResultSetIntoCSV(query, getDBDataSource().getSQLCredential().getDbName(), fileObj);
            AgentDSInterfaceUtil.getAgentDSInterface().getAgentResultUploader()
            .uploadCSVFile(this, getDBDataSource().getDataSinkCredential(), fileObj, csvWriter, importParams);
            // STATUS and OBJID are set only after the upload returns, so a thrown upload lands in
            // a catch and is reported as SYNCFAILURE.
            jsonObject.put("STATUS", SYNCUPLOADED);
            jsonObject.put("OBJID", objId);
        } catch (ZRAgentException zrex){
            EUMLog.log("AGENT", "Error in executing query:"+query+"and writing it as csv for the table name"+reportsTableName);
            ZDBLoggerUtil.logErrorMessage(zrex);
            jsonObject.put("IMPORTTYPE", importType);
            jsonObject.put("OBJID", objId);
            jsonObject.put("STATUS", SYNCFAILURE);
            jsonObject.put("REASON", zrex.getZrAgentErrorCode().errorMsgKey);
            if (zrex.getValsToReplace() != null) {
                jsonObject.put("VALS", Arrays.toString(zrex.getValsToReplace()));
            }
        }  catch (Exception e) {
            ZDBLoggerUtil.logErrorMessage(e);
            jsonObject.put("OBJID", objId);
            jsonObject.put("IMPORTTYPE", importType);
            jsonObject.put("STATUS", SYNCFAILURE);
            jsonObject.put("REASON", "zrpt.unknown.error");
        }
        return jsonObject;
    }
}

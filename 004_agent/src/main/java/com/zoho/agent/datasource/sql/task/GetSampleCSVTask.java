/*
 * Builds a preview for each module of a SQL data source. It runs the module's sample query and
 * puts the result text under FILESTRING, with the reports table name under REPORTSTABLENAME when
 * there is one. The entries form a PREVIEW array in one success response. Any exception ends the
 * whole task with a failure response, so a single failing module means no preview for any module.
 * setQuery and getQuery keep a query text in the task message under "QUERY".
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.SQL;
import com.zoho.agent.datasource.sql.constants.DBConstants;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.factory.DataSourceFactory;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.FailureTaskResponse;
import com.zoho.agent.task.SuccessTaskResponse;
import com.zoho.agent.task.intrface.AgentTaskResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSampleCSVTask extends AbstractSQLTask implements DBConstants {

    public GetSampleCSVTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    public GetSampleCSVTask(long agentId, DBDataSource dbDataSource) throws Exception {
        super(agentId, dbDataSource);
    }

    @Override
    protected AgentTaskResponse performTask() {
        AgentTaskResponse agentTaskResponse = null;
        // Built outside the try, so anything thrown while creating it is not caught here.
        SQL sql = DataSourceFactory.getSQLDataSource(getDBDataSource().getSQLCredential());
        try {
            DBDataSource dbDataSource = getDBDataSource();
            JSONArray jsonArray = new JSONArray();
            // Entries follow the order of getDbModules; an empty module list gives {"PREVIEW":[]}.
            for (DBModule dbModule : dbDataSource.getDbModules()) {
                JSONObject resJsonObject = new JSONObject();
                String csvString = sql.writeQueryResultSetIntoString(dbModule.getSampleQuery(sql));
                // A null table name leaves out the key entirely instead of writing a JSON null.
                if (dbModule.getTableNameInReports() != null) {
                    resJsonObject.put("REPORTSTABLENAME",dbModule.getTableNameInReports());
                }
                resJsonObject.put("FILESTRING", csvString);
                jsonArray.put(resJsonObject);
            }
            JSONObject previewJsonObject = new JSONObject();
            previewJsonObject.put("PREVIEW", jsonArray);
            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
            successTaskResponse.setResponse(previewJsonObject);
            // Success returns from inside the try; agentTaskResponse is set only on the failure
            // paths.
            return successTaskResponse;
        } catch (ZRAgentException zr) {
            ZDBLoggerUtil.logErrorMessage(zr);
            agentTaskResponse = new FailureTaskResponse(this, zr);
        } catch (Exception e) {
            ZDBLoggerUtil.logErrorMessage(e);
            // UNKNOWN_ERROR is built here with null replacement values, so the exception message
            // is not passed as a value the way GetTablesTask does.
            agentTaskResponse = new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, null, e));
        }
        return agentTaskResponse;
    }

    /**
     * The value is kept in the shared task message, so it goes wherever that message goes.
     */
    public void setQuery(String query) {
        taskMessage.setParam("QUERY", query);
    }

    public String getQuery() {
        return taskMessage.getParam("QUERY");
    }
}

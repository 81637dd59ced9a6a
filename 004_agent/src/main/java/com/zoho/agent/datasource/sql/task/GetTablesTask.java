/*
 * Lists the tables of the database named in the task's SQL credential and returns them keyed by
 * that database name. A table list with entries gives, e.g., {"sales":["orders","items"]}. An
 * empty list gives an empty object {} instead of a key with an empty array. Failures are turned
 * into FailureTaskResponse objects, and other exceptions are wrapped as UNKNOWN_ERROR with their
 * message and cause.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.SQL;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.factory.DataSourceFactory;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.FailureTaskResponse;
import com.zoho.agent.task.SuccessTaskResponse;
import com.zoho.agent.task.intrface.AgentTaskResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTablesTask extends AbstractSQLTask {

    public GetTablesTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    public GetTablesTask(long agentId, DBDataSource dbDataSource) throws Exception {
        super(agentId, dbDataSource);
    }

    @Override
    protected AgentTaskResponse performTask() {
        // Built outside the try, so anything thrown while creating it is not turned into a failure
        // response here.
        SQL sql = DataSourceFactory.getSQLDataSource(getDBDataSource().getSQLCredential());
        AgentTaskResponse agentTaskResponse = null;
        try{
            // Only the one database from the credential is queried, even though the result is
            // shaped as a map from database to tables.
            String dbName = getDBDataSource().getSQLCredential().getDbName();
            JSONObject dbsAndTables = new JSONObject();
            JSONArray tbNames = sql.getTables(dbName);
            // A caller cannot tell a database with no tables from one that was not listed, because
            // both give {}.
            if(tbNames.length()>0) {
                dbsAndTables.put(dbName, tbNames);
            }
            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
            successTaskResponse.setResponse(dbsAndTables);
            agentTaskResponse = successTaskResponse;
        } catch(ZRAgentException e){
            FailureTaskResponse failureTaskResponse = new FailureTaskResponse(this, e);
            agentTaskResponse = failureTaskResponse;
        } catch(Exception e){
            FailureTaskResponse failureTaskResponse = new FailureTaskResponse(this, new ZRAgentException(
                    ZRAgentErrorCodes.UNKNOWN_ERROR, new Object[] { e.getMessage() }, e));
            agentTaskResponse = failureTaskResponse;
        }
        return agentTaskResponse;
    }
}

/*
 * Lists the databases available through the SQL credential of this task's data source and returns
 * them as a JSON array. A ZRAgentException becomes a failure response as it is. Any other
 * exception is wrapped as UNKNOWN_ERROR, with its message as the value to replace and the
 * exception as the cause.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.constants.ZROPDSConstants;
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

public class GetDatabasesTask extends AbstractSQLTask {

    public GetDatabasesTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    public GetDatabasesTask(long agentId, DBDataSource dbDataSource) throws Exception {
        super(agentId, dbDataSource);
    }

    /**
     * Lists the databases of the server in the credential, returned under DB_NAME.
     */
    @Override
    protected AgentTaskResponse performTask() {
        // Built before the try, so anything thrown while creating it is not turned into a failure
        // response here.
        SQL sql = DataSourceFactory.getSQLDataSource(getDBDataSource().getSQLCredential());
        AgentTaskResponse agentTaskResponse = null;
        try{
            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
            // The result object holds one key, e.g. {DB_NAME: ["sales", "hr"]}, under the
            // ZROPDSConstants.DB_NAME key.
            successTaskResponse.setResponse(new JSONObject().put(ZROPDSConstants.DB_NAME, new JSONArray(sql.getDatabases())));
            agentTaskResponse = successTaskResponse;
        } catch(ZRAgentException e){
            agentTaskResponse = new FailureTaskResponse(this, e);
        } catch(Exception e){
            agentTaskResponse = new FailureTaskResponse(this, new ZRAgentException(
                    ZRAgentErrorCodes.UNKNOWN_ERROR, new Object[] { e.getMessage() }, e));
        }
        return agentTaskResponse;
    }
}

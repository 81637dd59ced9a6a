package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.SQL;
import com.zoho.agent.factory.DataSourceFactory;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.intrface.AgentTaskResponse;

public class GetDatabasesTask extends AbstractSQLTask {

    public GetDatabasesTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    public GetDatabasesTask(long agentId, DBDataSource dbDataSource) throws Exception {
        super(agentId, dbDataSource);
    }

    /**
     * Always returns null. The database list is discarded, and any exception is only logged.
     */
    @Override
    protected AgentTaskResponse performTask() {
        SQL sql = DataSourceFactory.getSQLDataSource(getDBDataSource().getSQLCredential());
        try{
            sql.getDatabases();
        }catch(Exception e){
            ZDBLoggerUtil.logErrorMessage(e);
        }
        return null;
    }
}

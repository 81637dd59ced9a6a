/*
 * Base of the tasks over a DBDataSource. A task is either wrapped around a received message or
 * built from an agent id and a data source. In the second case the constructor records the
 * concrete subclass name as task type, marks the request as an agent task and stores the source's
 * JSON under DS_CREDENTIAL, from which getDBDataSource rebuilds it.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.intrface.AbstractAgentTask;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.intrface.AgentTask;

/**
 * A task over a JDBC data source; the DBDataSource travels in the message under DS_CREDENTIAL.
 */
public abstract class AbstractSQLTask extends AbstractAgentTask {

	protected AbstractSQLTask(AgentTaskMessage taskMessage) {
		super(taskMessage);
	}

	protected AbstractSQLTask(long agentId, DBDataSource dbDataSource) throws Exception {
		super(agentId, AgentTask.TaskCategory.NORMAL_TASK);
		taskMessage.setParam(TASK_TYPE, getClass().getName());
		taskMessage.setParam(REQUEST_TYPE, ZRAGENTTASK);
		taskMessage.setJSONObject(DS_CREDENTIAL, dbDataSource.getJSONObject());
	}

	public DBDataSource getDBDataSource() {
		return new DBDataSource(taskMessage.getJsonObject(DS_CREDENTIAL));
	}
}

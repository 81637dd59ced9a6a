/*
 * Base for data-prep agent tasks. The message constructor tags the message with the normal task
 * category, the runtime subclass name as task type and ZRAGENTTASK as request type; the agent-id
 * constructor only delegates to the superclass.
 */
package com.zoho.agent.datasource.dbtap;

import com.zoho.agent.datasource.constants.ZROPDSConstants;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.intrface.AbstractAgentTask;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.intrface.AgentTask;

public abstract class AbstractDataPrepTask extends AbstractAgentTask {
	public static final String ZRAGENTTASK="ZRAGENTTASK";
	/**
	 * Set when each task is constructed. Durations measured against it count from task start.
	 */
	public Long startTime=System.currentTimeMillis();
	protected AbstractDataPrepTask(AgentTaskMessage taskMessage) {
		super(taskMessage);
		taskMessage.setParam(ZROPDSConstants.TASK_CATEGORY, AgentTask.TaskCategory.NORMAL_TASK.name());
		// getClass() returns the runtime class, so a GetDBCatalogTask records its own name here,
		// not this class's.
		taskMessage.setParam(ZROPDSConstants.TASK_TYPE, this.getClass().getName());
		taskMessage.setParam(ZROPDSConstants.REQUEST_TYPE, ZRAGENTTASK);
	}
	protected AbstractDataPrepTask(long agentId, AgentTask.TaskCategory taskCategory) throws ZRAgentException {
		super(agentId, taskCategory);
	}


}

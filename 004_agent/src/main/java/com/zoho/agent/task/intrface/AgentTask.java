/*
 * Contract for a unit of agent work: it reports its category, agent id and task id, runs to
 * produce an AgentTaskResponse, exposes its message, and names its response handler as a string.
 */
package com.zoho.agent.task.intrface;

import com.zoho.agent.datasource.constants.ZROPDSConstants;
import com.zoho.agent.task.AgentTaskMessage;

public interface AgentTask extends ZROPDSConstants{
	enum TaskCategory {
		NORMAL_TASK,SYSTEM_TASK,CONFIG_TASK;
	}
	public TaskCategory getTaskCategory();
	
	public long getAgentId();
	
	public String getTaskId();
	
	public AgentTaskResponse executeTask();
	
	public AgentTaskMessage getTaskMessage();
	
	public void setAgentTaskResponseHandler(String agentTaskResponseHandler);
	
	public String getAgentTaskResponseHandler();
	
	public String getRequestType();
}

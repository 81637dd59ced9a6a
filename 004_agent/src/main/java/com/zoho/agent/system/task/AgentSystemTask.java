/*
 * Wraps an agent task message as a system task. The type-based constructor creates a SYSTEM_TASK
 * category message and records the chosen SystemTask in it, while the message-based constructor
 * wraps one that already exists. The task type and an optional string map of parameters are stored
 * as entries of the shared taskMessage, and the getters read them back from there.
 */
package com.zoho.agent.system.task;

import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.intrface.AbstractAgentTask;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;

import java.util.Map;

public class AgentSystemTask extends AbstractAgentTask implements ZRAgentErrorCodes {

	public static final String SYSTEM_TASK_TYPE = "SYSTEM_TASK_TYPE";
	public static final String SYSTEM_TASK_PARAMS = "SYSTEM_TASK_PARAMS";
	
	/**
	 * Each constant's requestType equals its own name, so the two params the constructor writes
	 * carry the same text.
	 */
	public static enum SystemTask {
		MODIFY_THREADPOOL("MODIFY_THREADPOOL"),
		MODIFY_STATUS_UPDATE_TIME("MODIFY_STATUS_UPDATE_TIME"),
		RESTART("RESTART"),
		DISABLE_AGENT_SERVICE("DISABLE_AGENT_SERVICE"),
		INITIATE_AGENT_UPGRADE("INITIATE_AGENT_UPGRADE"),
		DOWNLOAD_LOGS("DOWNLOAD_LOGS"),
		TESTWMS("TESTWMS");

        String requestType;
        SystemTask(String requestType){
            this.requestType = requestType;
        }
        public String getRequestType(){
            return this.requestType;
        }
	};
	
	public AgentSystemTask(long agentID, SystemTask sysTask) {
		super(agentID, AgentTask.TaskCategory.SYSTEM_TASK);
		// The enum's toString gives the constant name because SystemTask does not override it, and
		// getSystemTask turns that name back into a constant with valueOf.
		taskMessage.setParam(SYSTEM_TASK_TYPE,sysTask.toString());
        taskMessage.setParam("REQUESTTYPE",sysTask.getRequestType());
	}
	
	public AgentSystemTask(AgentTaskMessage agentTaskMessage) {
		super(agentTaskMessage);
	}
	
	public Map<String, String> getSystemTaskParams(){
		return taskMessage.getMap(SYSTEM_TASK_PARAMS);
	}
	
	public SystemTask getSystemTask(){
		// Enum.valueOf throws IllegalArgumentException when the stored name matches no constant.
		return SystemTask.valueOf(taskMessage.getParam(SYSTEM_TASK_TYPE));
	}
	
	public void setSystemTaskParams(Map<String,String> paramMap){
		taskMessage.setMap(SYSTEM_TASK_PARAMS, paramMap);
	}
	
	@Override
	protected AgentTaskResponse performTask() {
		return null;
	}

}

/*
 * A configuration task that carries a JSON object of initial properties under the "INITIAL_PROPS"
 * key of its task message. When it runs, it applies those properties through ZRConf.updateZRConf.
 * Missing properties, or a ZRAgentException from the update, produce a FailureTaskResponse;
 * otherwise it returns a SuccessTaskResponse.
 */
package com.zoho.agent.task;

import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.intrface.AbstractAgentTask;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;
import com.zoho.agent.util.ZRConf;

import org.json.JSONObject;

public class ZRAgentConfigTask extends AbstractAgentTask {

	public ZRAgentConfigTask(AgentTaskMessage agentTaskMessage) {
		super(agentTaskMessage);
	}
	
	/**
	 * Creates a new task for the given agent, tagged CONFIG_TASK. setJSONObject must be called
	 * before it runs, or performTask reports INITIAL_PROPS_NULL.
	 */
	public ZRAgentConfigTask(long agentId) {
		super(agentId,AgentTask.TaskCategory.CONFIG_TASK);
	}

	@Override
	protected AgentTaskResponse performTask() {
		AgentTaskResponse agentTaskResponse = null;
		try {
			// A null check here turns missing properties into a failure response instead of
			// passing null to updateZRConf.
			if(getConfProps() == null) {
				throw new ZRAgentException(ZRAgentErrorCodes.INITIAL_PROPS_NULL, null, null);
			}
			ZRConf.updateZRConf(getConfProps());
			agentTaskResponse = new SuccessTaskResponse(this);
		}catch(ZRAgentException zr) {
			agentTaskResponse = new FailureTaskResponse(this,zr);
		}
		return agentTaskResponse ;
	}
	
	public void setJSONObject(JSONObject props) {
		taskMessage.setJSONObject("INITIAL_PROPS", props);
	}
	
	public JSONObject getConfProps() {
		return taskMessage.getJsonObject("INITIAL_PROPS");
	}

	
}

/*
 * Contract for a task's outcome: a JSON response with SUCCESS or FAILURE status, agent and task
 * ids, and a handler to process it.
 */
package com.zoho.agent.task.intrface;

import org.json.JSONException;
import org.json.JSONObject;

public interface AgentTaskResponse {
	
	public enum Status{
		SUCCESS,FAILURE;
	}
	public JSONObject getResponse();
	
	public Status getStatus();
	
	public String getAgentId();
	
	public String getTaskId();
	
	public AgentTaskResponseHandler getResponseHandler() throws Exception;

	void setResponse(JSONObject jsonObject) throws JSONException;
}

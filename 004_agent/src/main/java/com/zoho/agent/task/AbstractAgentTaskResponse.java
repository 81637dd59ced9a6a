/*
 * Serves as the base for task responses whose whole state is one JSON object with the keys
 * AGENT_ID, TASK_ID, H, S and R. One constructor fills these from a task and a status, copying H
 * from the task message's T entry; the other parses a serialized string. Getters read the keys
 * back, log JSON errors and return null. getResponseHandler instantiates the class named in H, and
 * deserializeTaskResponse chooses a success or failure subclass from S.
 */
package com.zoho.agent.task;

import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;
import com.zoho.agent.task.intrface.AgentTaskResponseHandler;
import com.zoho.agent.util.AgentTaskUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractAgentTaskResponse implements AgentTaskResponse{

	protected JSONObject jsonObject = new JSONObject();

	/**
	 * A failed put is only logged, so the object may hold just the keys written before the
	 * failure.
	 */
	protected AbstractAgentTaskResponse (AgentTask agentTask,Status stat){
		try {
			jsonObject.put("AGENT_ID", agentTask.getAgentId());
			jsonObject.put("TASK_ID", agentTask.getTaskMessage().getTaskId());
			jsonObject.put("H", agentTask.getTaskMessage().getAgentTaskMessageJSONObject().get("T"));
			jsonObject.put("S", stat.toString());
		} catch (JSONException json) {
			ZDBLoggerUtil.logErrorMessage(json);
		}
	}

	/**
	 * On a parse error, jsonObject keeps the empty object from its initializer.
	 */
	protected AbstractAgentTaskResponse (String jsonStr) {
		try {
			this.jsonObject = new JSONObject(jsonStr);
		} catch (JSONException e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
	}

	@Override
	public JSONObject getResponse() {
		try {
			return jsonObject.getJSONObject("R");
		} catch (JSONException e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
		return null;
	}

	/**
	 * sets the response from the agent.
	 */
	@Override
	public void setResponse(JSONObject jsonObject) throws JSONException{
		this.jsonObject.put("R", jsonObject);
	}

	@Override
	public Status getStatus() {
		try {
			// valueOf throws an uncaught IllegalArgumentException when S holds text that is not a
			// Status constant name.
			return Status.valueOf(jsonObject.getString(("S")));
		} catch (JSONException e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
		return null;
	}

	@Override
	public String getAgentId() {
		try {
			return jsonObject.getString(("AGENT_ID"));
		} catch (JSONException e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
		return null;
	}

	@Override
	public String getTaskId() {
		try {
			return jsonObject.getString(("TASK_ID"));
		} catch (JSONException e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
		return null;
	}


	  @Override
	public String toString() {
		  return jsonObject.toString();
	  }

	@Override
	public AgentTaskResponseHandler getResponseHandler() throws Exception {
		  String handler = jsonObject.getString("H");
		  // Loads the class without running its static initializers, and confirms it is a handler
		  // type before calling its no-argument constructor.
		  Class handlerClass = Class.forName(handler, false, AbstractAgentTaskResponse.class.getClassLoader());
		  if(!AgentTaskResponseHandler.class.isAssignableFrom(handlerClass)){
			  throw new ZRAgentException(ZRAgentErrorCodes.INVALID_HANDLER,null,null);
		  }
		  Object classInstance =  handlerClass.newInstance();
		  if(classInstance instanceof AgentTaskResponseHandler){
			  return (AgentTaskResponseHandler) classInstance;
		  }
		  else{
			  throw new ZRAgentException(ZRAgentErrorCodes.INVALID_HANDLER,null,null);
		  }
	  }


	  public static AgentTaskResponse deserializeTaskResponse(String serializedJsonString){
		  try {
			  	AgentTaskUtil.stringValidate(serializedJsonString);
				JSONObject jsonObject = new JSONObject(serializedJsonString);
				// S is read only to pick the subclass, and any value other than SUCCESS yields a
				// FailureTaskResponse. Validation, parse and lookup errors are all wrapped with
				// the input string.
				if (AgentTaskResponse.Status.valueOf(jsonObject.getString("S")) == Status.SUCCESS) {
					return new SuccessTaskResponse(serializedJsonString);
				}
				return new FailureTaskResponse(serializedJsonString);
		  } catch (Exception json) {
				throw new ZRAgentException(ZRAgentErrorCodes.ERROR_DURING_DESERIALIZATION,new Object[]{serializedJsonString},json);
		  }
	  }
}

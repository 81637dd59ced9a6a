/*
 * Represents a task response as one JSON object with the keys AGENT_ID, TASK_ID, R (result), H, S
 * (status) and M. It can be built from a task and its result, or parsed from a string by the
 * constructor or by deserializeTaskResponse. A response built from a task has no S until setStatus
 * is called, so getStatus returns null before that. getResponseHandler loads the class named in H
 * and returns a new instance when it implements AgentTaskResponseHandler.
 */
package com.zoho.agent.task;

import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponseHandler;
import com.zoho.agent.util.AgentTaskUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentTaskResponse implements ZRAgentErrorCodes {
  
  public static enum Status
  {
    SUCCESS, FAILURE;
  }
  
  public static enum ResponseType
  {
    STRING, 
    MAP, 
    LIST;
  }
  
  private JSONObject jsonObject = new JSONObject();
  
  /**
   * S and M are not set here, so getStatus and getStatusMsg log an error and return null until
   * those keys are supplied.
   */
  public AgentTaskResponse(AgentTask agentTask,JSONObject jsonObject)
    throws JSONException
  {
    this.jsonObject.put("AGENT_ID", agentTask.getAgentId());
    this.jsonObject.put("TASK_ID", agentTask.getTaskId());
    this.jsonObject.put("R", jsonObject);
    // getResponseHandler later reads this value with getString and loads it as a class name.
    this.jsonObject.put("H", agentTask.getAgentTaskResponseHandler());
  }
  
  public AgentTaskResponse(String jsonObject) throws JSONException { this.jsonObject = new JSONObject(jsonObject); }
  
  public void setJsonObject(JSONObject jsonObject)
  {
    this.jsonObject = jsonObject;
  }
  
  /**
   * Returns the whole envelope, not only R; getResult returns the R payload.
   */
  public JSONObject getResponse() {
    return this.jsonObject;
  }
  
  public String getStatusMsg(){
	  try {
		  return this.jsonObject.getString("M");
		} catch (JSONException e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
		return null;
  }
  
  public Status getStatus() {
    try {
      return Status.valueOf(this.jsonObject.getString("S"));
    } catch (JSONException e) {
      ZDBLoggerUtil.logErrorMessage(e);
    }
    return null;
  }
  
  public String getAgentId()
  {
    try {
      return this.jsonObject.getString("AGENT_ID");
    } catch (JSONException e) {
      ZDBLoggerUtil.logErrorMessage(e);
    }
    return null;
  }
  
  public String getTaskId()
  {
    try {
      return this.jsonObject.getString("TASK_ID");
    } catch (JSONException e) {
      ZDBLoggerUtil.logErrorMessage(e);
    }
    return null;
  }
  
  public void setStatus(Status status)
  {
    try {
      // Passing null removes S, since org.json's put with a null value deletes the key.
      this.jsonObject.put("S", status);
    } catch (JSONException e) {
      ZDBLoggerUtil.logErrorMessage(e);
    }
  }
  
  @Override
  public String toString()
  {
    return this.jsonObject.toString();
  }
  
  public JSONObject getResult()
  {
    try {
      return this.jsonObject.getJSONObject("R");
    } catch (JSONException e) {
      ZDBLoggerUtil.logErrorMessage(e);
    }
    return null;
  }
  
  public AgentTaskResponseHandler getResponseHandler() throws Exception
  {
    String handler = this.jsonObject.getString("H");
    // Loads the class without running its static initializers, and checks its type before creating
    // an instance through the no-argument constructor.
    Class handlerClass = Class.forName(handler, false, AgentTaskResponse.class.getClassLoader());
    if (!AgentTaskResponseHandler.class.isAssignableFrom(handlerClass)) {
      throw new ZRAgentException(INVALID_HANDLER, null, null);
    }
    Object classInstance = handlerClass.newInstance();
    if ((classInstance instanceof AgentTaskResponseHandler)) {
      return (AgentTaskResponseHandler)classInstance;
    }
    throw new ZRAgentException(INVALID_HANDLER, null, null);
  }
  
  public static AgentTaskResponse deserializeTaskResponse(String serializedJsonString)
  {
    try {
      AgentTaskUtil.stringValidate(serializedJsonString);
      // One class represents both outcomes, so S is not inspected here, unlike
      // AbstractAgentTaskResponse.deserializeTaskResponse. Validation and parse errors are wrapped
      // with the input string.
      return new AgentTaskResponse(serializedJsonString);
    } catch (Exception json) {
      throw new ZRAgentException(ERROR_DURING_DESERIALIZATION, new Object[] { serializedJsonString }, json);
    }
  }
}

/*
 * Wraps a task message as one mutable JSON object and provides typed read and write helpers over
 * its keys. It also converts messages to and from the request envelope sent to DMS. A message is
 * either built from an agent id and a category, or deserialized from a string. Getters log JSON
 * errors and return null, zero or an empty collection rather than throwing. getAsDMSMessage packs
 * parameters and the serialized message into a single request entry, and getAgentTaskFromHashTable
 * reverses this through AgentTaskFactory.
 */
package com.zoho.agent.task;

import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.factory.AgentTaskFactory;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.agent.system.task.AgentSystemTask;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.util.AgentTaskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentTaskMessage implements ZRAgentErrorCodes{
	
	/**
	 * Every accessor shares this object, and getAgentTaskMessageJSONObject returns this same
	 * instance, so callers can change the message directly.
	 */
	JSONObject jsonObject = new JSONObject();

	/**
	 * Deserializes the task message from its serialized json string.
	 * @param serializedJsonString
	 * @throws ZRAgentException
	 */
	public static AgentTaskMessage deserializeTaskMessage(String serializedJsonString) throws ZRAgentException{
		try{
		AgentTaskUtil.stringValidate(serializedJsonString);
		return new AgentTaskMessage(new JSONObject(serializedJsonString));
		}catch(Exception e){
			throw new ZRAgentException(ERROR_DURING_DESERIALIZATION,new Object[]{serializedJsonString},e);
		}
	}
	
	public AgentTaskMessage(long agentId,String taskCategory) throws ZRAgentException{
		try{
			AgentTaskUtil.longValidate(agentId);
			getAgentTaskMessageJSONObject().put("AGENT_ID", agentId);
			// The id is the agent id plus the current millisecond; for example, agent 42 at time
			// 1000 gives "42_1000". Two messages for one agent created in the same millisecond
			// therefore share an id.
			getAgentTaskMessageJSONObject().put("TASK_ID", agentId+"_"+System.currentTimeMillis());
			getAgentTaskMessageJSONObject().put("tc", taskCategory);
		}catch(Exception e){
			throw new ZRAgentException(CANNOT_INSTANTIATE_TASKOBJECT,null,e);
		}
	}
	
	public AgentTaskMessage(JSONObject jsonObject) throws ZRAgentException{
		// Keeps the given object itself, so later changes made through either reference are
		// visible to both.
		this.jsonObject = jsonObject;
	}
	
	public final long getTaskId(){
		try {
			return this.jsonObject.getLong("I");
		} catch (JSONException e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
		return 0;
	}
	
   public String getZUID()
   {
		try {
			return String.valueOf(this.jsonObject.get("ZUID"));
		} catch (JSONException e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
		return null;
   	
   }
	
	public final String getTaskType(){
		try {
			return this.jsonObject.getString("T");
		} catch (JSONException e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
		return null;
	}
	
	public final JSONObject getAgentTaskMessageJSONObject(){
		return this.jsonObject;
	}
	
	public final void setParam(String key,String value){
		try{
			this.jsonObject.put(key, value);
		}
		catch(JSONException json){
			ZDBLoggerUtil.logErrorMessage(json);
		}
	}
	
	public final String getParam(String key){
		AgentTaskUtil.stringValidate(key);
		try {
			// A missing key returns null without logging. A present value of any type is turned
			// into text with String.valueOf.
			if(!this.jsonObject.has(key)){
				return null;
			}
			return String.valueOf(this.jsonObject.get(key));
		} catch (JSONException e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
		return null;
	}
	
	public final Map<String,String> getMap(String key){
		Map<String,String> toReturn = new HashMap<String,String>();
		AgentTaskUtil.stringValidate(key);
		try {
			// A missing key yields an empty map. If one entry fails, the error is logged and the
			// map keeps the entries read before it.
			if(this.jsonObject.has(key)){
			JSONObject mapObject = this.jsonObject.getJSONObject(key);
			Iterator<String> mapIterator = mapObject.keys();
			while(mapIterator.hasNext()){
				String mapKey = mapIterator.next();
				String mapValue = mapObject.getString(mapKey);
				toReturn.put(mapKey, mapValue);
			}
			}
		} catch (JSONException e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
		return toReturn;
	}
	
	public final List<String> getList(String key){
		AgentTaskUtil.stringValidate(key);
		List<String> toReturn = new ArrayList<String>();
		try {
			// Unlike getMap, a missing key is logged as an error here. In either case the result
			// is an empty or partial list.
			JSONArray jsonArray = this.jsonObject.getJSONArray(key);
			for(int i=0;i<jsonArray.length();i++){
				toReturn.add(jsonArray.getString(i));
			}
		} catch (JSONException e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
		return toReturn;
	}
	
	public final void setJSONObject(String key,JSONObject jsonObject){
		AgentTaskUtil.stringValidate(key);
		try{
			this.jsonObject.put(key, jsonObject);
		}
		catch(JSONException json){
			ZDBLoggerUtil.logErrorMessage(json);
		}
	}
	
	public final JSONObject getJsonObject(String key){
		try {
			return this.jsonObject.getJSONObject(key);
		} catch (JSONException e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
		return null;
	}
	
	public final void setMap(String key,Map<String,String> map){
		AgentTaskUtil.mapValidate(map);
		setJSONObject(key,new JSONObject(map));
	}
	
	public final void setList(String key,List<String> list){
		AgentTaskUtil.listValidate(list);
		setJSONArray(key,new JSONArray(list));
	}
	
	public final void setJSONArray(String key,JSONArray jsonArray){
		AgentTaskUtil.stringValidate(key);
		try{
			this.jsonObject.put(key, jsonArray);
		}
		catch(JSONException json){
			ZDBLoggerUtil.logErrorMessage(json);
		}
	}
	  @Override
	  public String toString(){
		return this.getAgentTaskMessageJSONObject().toString();
		  
	  }
	  /*the following methods are for sending message to DMS* */
	  public static Hashtable getAsDMSMessage(AgentTask agentTask){
		  HashMap reqParam = new HashMap();
		  
		  // Only system tasks contribute extra parameters. These are copied first, so a parameter
		  // named MSG is replaced by the serialized message on the next step.
		  if (AgentTask.TaskCategory.SYSTEM_TASK.equals((agentTask.getTaskCategory()))) {
			  AgentSystemTask systemTask = (AgentSystemTask) agentTask;
			  Map<String,String> paramMap = systemTask.getSystemTaskParams();
				if (paramMap != null && !paramMap.isEmpty()) {
					for (Entry<String, String> entry : paramMap.entrySet()) {
						reqParam.put(entry.getKey(), entry.getValue());
					}
				} 
			  
		  }
		  
		reqParam.put("MSG",agentTask.getTaskMessage().toString());
		// The agent id is sent as AGENT_REQUEST_ID.
		return  formWMSHashtable(agentTask.getRequestType(),String.valueOf(agentTask.getAgentId()),reqParam);
		  

	  }

	  private static Hashtable formWMSHashtable(String requestType,
				String requestID, Map<String, String> reqParam) {
			// Builds {"RequestList":[{REQUEST_TYPE, AGENT_REQUEST_ID, ...params}]} and stores its
			// text under content. After a JSON error is logged, the partly built envelope is still
			// returned.
			JSONObject jsonObj = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonToSend = new JSONObject();
			try {
				
				jsonObj.put("REQUEST_TYPE", requestType);
				jsonObj.put("AGENT_REQUEST_ID", requestID);
				// Parameters are written after the two fixed keys, so a parameter that shares
				// either name overrides it.
				if (reqParam != null && !reqParam.isEmpty()) {
					Iterator<Entry<String, String>> reqParamIter = reqParam
							.entrySet().iterator();
					while (reqParamIter.hasNext()) {
						Entry<String, String> entry = reqParamIter.next();
						jsonObj.put(entry.getKey(), entry.getValue());
					}

				}
				jsonArray.put(0, jsonObj);
				jsonToSend.put("RequestList", jsonArray);
			} catch (JSONException e) {
				ZDBLoggerUtil.logErrorMessage(e);
			}
			Hashtable hashtable = new Hashtable();
			hashtable.put("content", jsonToSend.toString());
			return hashtable;
		}
	  
	

	    public static  AgentTask getAgentTaskFromHashTable(Hashtable info) throws JSONException {
	    	
	    	// A missing content entry causes a NullPointerException. Only the first RequestList
	    	// entry is read, and a bad MSG surfaces as ZRAgentException from
	    	// deserializeTaskMessage.
	    	String contentString = info.get("content").toString();
	    	JSONObject jsonmsg = null;
	        jsonmsg = new JSONObject(contentString);
	        JSONArray jsonarr = jsonmsg.getJSONArray("RequestList");
	        JSONObject keyvaluemsg = jsonarr.getJSONObject(0);
	        AgentTaskMessage taskMsg = deserializeTaskMessage(keyvaluemsg.get("MSG").toString());
			return AgentTaskFactory.getAgentTask(taskMsg);
	    }
}

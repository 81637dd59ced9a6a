/*
 * Builds and reads back the JSON body of a failed agent task response. Two constructors fill the
 * inherited jsonObject from either of the agent's exception types, and the String constructor
 * rebuilds a response from JSON that already holds these fields. Each getter reads one key back
 * and, when the key is absent, logs the JSONException and returns null. The replacement values are
 * stored as one Arrays.toString string, and getValsToReplace splits that string back into an
 * array.
 */
package com.zoho.agent.task;

import com.zoho.agent.exception.ZDAgentException;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.agent.task.intrface.AgentTask;

import java.util.Arrays;

import org.json.JSONException;

public class FailureTaskResponse extends AbstractAgentTaskResponse {
	
	public static final String MODULE = "AGENT";
	
	public FailureTaskResponse(AgentTask agentTask, ZRAgentException zrex) {
		super(agentTask,Status.FAILURE);
		try {
			jsonObject.put("errCode",zrex.getZrAgentErrorCode().errorCode);
			// Stores the exception's cause object under "exceptionMessage", which getCause reads
			// back as a string.
			jsonObject.put("exceptionMessage",zrex.getCause());
			jsonObject.put("i18nKey",zrex.getZrAgentErrorCode().errorMsgKey);
			jsonObject.put("error",zrex.getZrAgentErrorCode().errorName);
			// Arrays.toString on a null array yields "null", so getValsToReplace would later
			// return {"null"}.
			jsonObject.put("values", Arrays.toString(zrex.getValsToReplace()));
		}catch(JSONException ex) {
			ZDBLoggerUtil.logErrorMessage(ex);
		}
	}

	/**
	 * Writes only errCode, plus values when args exist, so getI18nKey, getCause and getErrorName
	 * on such a response log and return null.
	 */
	public FailureTaskResponse(AgentTask agentTask, ZDAgentException zdAgentException) {
		super(agentTask,Status.FAILURE);
		try {
			jsonObject.put("errCode",zdAgentException.zdAgentError().errorCode());
			if(zdAgentException.args() != null) {
				jsonObject.put("values",Arrays.toString(zdAgentException.args()));
			}
		} catch (JSONException e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
	}

	public FailureTaskResponse(String json) {
		super(json);
	}


	public String getErrorCode() {
		try {
			return jsonObject.getString("errCode");
		} catch (JSONException e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
		return null;
	}
	public String getI18nKey() {
		try {
			return jsonObject.getString("i18nKey");
		} catch (JSONException e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
		return null;
	}

	public String getCause() {
		try {
			return jsonObject.getString("exceptionMessage");
		} catch (JSONException e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
		return null;
	}
	
	public String getErrorName() {
		try {
			return jsonObject.getString("error");
		} catch (JSONException e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
		return null;
	}
	
	/**
	 * Reverses the Arrays.toString format: "[a, b]" becomes "a, b" and then {"a","b"}; an element
	 * that itself contains ", " comes back as two entries.
	 */
	public String[] getValsToReplace() {
		try {
			String stored = jsonObject.getString("values");
			if(stored.startsWith("[") && stored.endsWith("]")) {
				stored = stored.substring(1, stored.length() - 1);
			}
			return stored.split(", ");
		} catch (JSONException e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
		return null;
	}
}

/*
 * Loads agent task definitions from a JSON configuration file under the conf directory, parsed
 * with json-simple. getListOfAgentTask first clears the shared static task list, then parses the
 * file and hands the root object to the SDP and SQL loaders in turn. It returns a new ArrayList
 * built from the static list, and an empty list when the file cannot be read or parsed.
 */
package com.zoho.agent.api;

import com.zoho.agent.configuration.AgentConfig;
import com.zoho.agent.credential.ZRCredential;
import com.zoho.agent.datasource.constants.ZROPDSConstants;
import com.zoho.agent.task.intrface.AgentTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class AgentDataCollectionAPI implements ZROPDSConstants {
	
	/**
	 * Relative path, so it resolves against the process working directory (for example "../conf"
	 * on Unix).
	 */
	private static final String CONF_HOME = ".." + File.separator + "conf";
	private static List<AgentTask> list_of_agent_tasks = new ArrayList<AgentTask>();
	
	/**
	 * Reloads the task list from the agent configuration file.
	 * 
	 * @return a copy of the loaded task list
	 * @throws FileNotFoundException
	 */
	public static List<AgentTask> getListOfAgentTask() throws FileNotFoundException {
		// Clearing first keeps repeated calls from accumulating entries left over from an earlier
		// load.
		truncateTaskList();
		JSONObject jsonObject = getJsonObject(CONF_HOME + File.separator + "test.json");
		// Null means getJsonObject already printed the read or parse failure.
		if(jsonObject == null) {
			return new ArrayList<AgentTask>();
		}
		loadSDPTasks(jsonObject);
		loadSQLTasks(jsonObject);
		return new ArrayList<AgentTask>(list_of_agent_tasks);
	}
	
	public static void loadSDPTasks(JSONObject jsonObject) {
		int iterator = 1;
		// Returns null when the key is absent; a value that is not a JSON object throws
		// ClassCastException.
		JSONObject sdpTaskObject = getJsonObjectForGivenKey(jsonObject, "SDPTASK");
		getJsonObjectForGivenKey(jsonObject, "SQLCREDENTIAL");
		getJsonObjectForGivenKey(jsonObject, "REPORTCREDENTIAL");
		if(sdpTaskObject == null) {
			return ;
		}
		// Walks the consecutively numbered task entries ("1", "2", ...)
		while(sdpTaskObject.get(String.valueOf(iterator)) != null) {
			// With keys "1", "2" and "4", the loop stops once "3" is missing, so numbering must
			// have no gaps.
			iterator++;
		}
	}
	
	public static void loadSQLTasks(JSONObject jsonObject) {
		int iterator = 1;
		JSONObject sqlTaskObject = (JSONObject) jsonObject.get("SQLTASK");
		getJsonObjectForGivenKey(jsonObject, "SQLCREDENTIAL");
		getJsonObjectForGivenKey(jsonObject, "REPORTCREDENTIAL");
		if(sqlTaskObject == null) {
			return ;
		}
		// Walks the consecutively numbered task entries ("1", "2", ...)
		while(sqlTaskObject.get(String.valueOf(iterator)) != null) {
			iterator++;
		}
	}
	
	/**
	 * 
	 * @param fileLocation
	 * @return the parsed JSON object, or null if the file could not be read or parsed
	 */
	private static final JSONObject getJsonObject(String fileLocation) {
		JSONParser parser = new JSONParser();
		// Try-with-resources closes the reader on every path, including a parse failure.
		try (FileReader reader = new FileReader(fileLocation)) {
			// A top-level JSON array makes this cast throw ClassCastException, which neither catch
			// block handles.
			return (JSONObject) parser.parse(reader);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Any exception from the copy is printed and swallowed, so the caller carries on.
	 */
	private static final void createSDPDataBase(ZRCredential zrCredential) {
		try {
			AgentConfig.copyDataBase("SDP", zrCredential.getDataBaseName(), zrCredential.getDbOwnerEmailId(), zrCredential.getAuthToken(), zrCredential.getZRURL());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static final JSONObject getJsonObjectForGivenKey(JSONObject jsonObject, String key) {
		return (JSONObject) jsonObject.get(key);
	}
	
	public static void truncateTaskList() {
		list_of_agent_tasks.clear();
	}
}

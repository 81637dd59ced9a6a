package com.zoho.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.zoho.agent.intrface.AgentDSInterfaceUtil;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;
import com.zoho.agent.uploader.ZSAgentResultUploader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.agentapi.AgentApiServer;
import stubs.dataprep.DataprepServer;

/** One agent API stand-in (handing data-prep calls on to a data-prep stand-in) and agent home for the agent task tests of this JVM. */
public final class AgentHarness {

	public static final String AGENT_ID = "5";
	private static AgentApiServer server;
	private static DataprepServer dataprep;
	private static Path home;

	public static synchronized AgentApiServer server() throws Exception {
		if (server == null) {
			home = Files.createTempDirectory("agenthome");
			server = new AgentApiServer(0, home.resolve("api").toFile()).start();
			server.trustInThisJvm();
			// same folder, so the same key as the API stand-in
			dataprep = new DataprepServer(0, home.resolve("api").toFile()).start();
			System.setProperty("dataprep.server", dataprep.getUrl());
			System.setProperty("eum.home", home + File.separator);
			System.setProperty("zoho.iam.ticket.url", server.getUrl());
			Properties config = new Properties();
			config.setProperty("host.url", server.getUrl());
			config.setProperty("portal_name", "portal1");
			config.setProperty("scope_name", "dataprepapi");
			config.setProperty("CLIENTID", "client1");
			config.setProperty("CLIENTSECRETID", "secret1");
			config.setProperty("CUSTOMERID", "refresh1");
			config.setProperty("AGENTUID", AGENT_ID);
			config.setProperty("MONAGENTID", AGENT_ID);
			ServerAgentConstants.setAgentConfig(config);
		}
		return server;
	}

	public static DataprepServer dataprep() throws Exception {
		server();
		return dataprep;
	}

	public static Path home() throws Exception {
		server();
		return home;
	}

	/**
	 * Hands the task message to the agent as a server-push RequestList, runs the task the factory
	 * builds and posts its response to update_task, as the agent's message processor does.
	 */
	public static JSONObject run(JSONObject taskMessage) throws Exception {
		server();
		Hashtable<String, String> push = new Hashtable<>();
		push.put("content", new JSONObject().put("RequestList", new JSONArray().put(new JSONObject()
				.put("REQUEST_TYPE", "ZRAGENTTASK").put("AGENT_REQUEST_ID", AGENT_ID).put("MSG", taskMessage.toString()))).toString());
		AgentTask task = AgentTaskMessage.getAgentTaskFromHashTable(push);
		AgentTaskResponse response = task.executeTask();
		Map<String, String> params = new HashMap<>();
		params.put("action", "taskresponse");
		params.put("result", response.toString());
		params.put("agentUniqueID", AGENT_ID);
		Map<?, ?> status = AgentDSInterfaceUtil.getAgentDSInterface().getAgentClient()
				.taskDataSender(ZSAgentResultUploader.getBasePath() + "agents/" + AGENT_ID + "/update_task", params, null);
		assertEquals("success", status.get("status"));
		return new JSONObject(response.toString());
	}

	/** The last task response the stand-in received on update_task. */
	public static JSONObject lastPostedResponse() throws Exception {
		AgentApiServer.Received posted = server().getReceived("/update_task").get(server().getReceived("/update_task").size() - 1);
		return new JSONObject(new JSONObject(posted.params.get("input_data")).getString("result"));
	}
}

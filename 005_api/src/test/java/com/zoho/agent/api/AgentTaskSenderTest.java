/*
 * Uses the task API from the sending side. A GetTablesTask is built, queued with AgentTaskSender
 * under an agent id, and taken back with getFailedTasks. The task is then turned into a
 * push-message hashtable and back before it runs. getFailedTasks hands over the whole queue and
 * clears it, so a second call returns null. The sender is a shared singleton, so each test uses
 * its own agent id: 42 or 43.
 */
package com.zoho.agent.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.agent.credential.ZSCredential;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.task.GetTablesTask;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.intrface.AgentTask;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The task API as a server uses it: build a task, queue it per agent, send it as a push message. */
class AgentTaskSenderTest {

	@Test
	void queuedTaskTravelsAsPushMessageAndRuns() throws Exception {
		String url = "jdbc:mariadb://" + System.getProperty("mariadb.host", "127.0.0.1:3306") + "/test?nullDatabaseMeansCurrent=true";
		try (Connection conn = DriverManager.getConnection(url, "root", null); Statement st = conn.createStatement()) {
			st.execute("create table if not exists api_items (id int)");
		}
		SQLCredential credential = new SQLCredential();
		credential.setDriverClassName("org.mariadb.jdbc.Driver");
		credential.setJDBCUrl(url);
		credential.setUserName("root");
		credential.setMinFetchSize(100);
		credential.setUserNameRequiredToGetTables(false);
		credential.setDbName("test");
		credential.setDbtype("mariadb");
		// The 42 given to the task is the agent id that it is queued under and that the response
		// reports.
		AgentTaskSender.getInstance().sendTask(new GetTablesTask(42, new DBDataSource(7L, credential, new ZSCredential())));

		List<AgentTask> queued = AgentTaskSender.getInstance().getFailedTasks(42);
		assertEquals(1, queued.size());
		// The earlier call emptied the queue, so nothing remains for 42.
		assertNull(AgentTaskSender.getInstance().getFailedTasks(42));
		Hashtable<?, ?> push = AgentTaskMessage.getAsDMSMessage(queued.get(0));
		// After the hashtable round trip, the task must still be a GetTablesTask with its
		// credential's database type intact.
		AgentTask received = AgentTaskMessage.getAgentTaskFromHashTable(push);

		assertInstanceOf(GetTablesTask.class, received);
		assertEquals("ZRAGENTTASK", received.getRequestType());
		assertEquals("mariadb", ((GetTablesTask) received).getDBDataSource().getDBType());
		JSONObject response = new JSONObject(received.executeTask().toString());
		assertEquals(42, response.getInt("AGENT_ID"));
		assertEquals(Set.of("test"), response.getJSONObject("R").keySet());
		Set<String> tables = new HashSet<>();
		response.getJSONObject("R").getJSONArray("test").forEach(t -> tables.add(((JSONObject) t).getString("TBL_NAME")));
		assertTrue(tables.contains("api_items"));
		// only the tables of the URL's database
		try (Connection conn = DriverManager.getConnection(url, "root", null);
				ResultSet rs = conn.createStatement().executeQuery("select table_name from information_schema.tables where table_schema = database()")) {
			// Removes every table that really exists in the URL's database; anything left over was
			// listed from somewhere else.
			while (rs.next()) {
				tables.remove(rs.getString(1));
			}
		}
		assertEquals(Set.of(), tables);
	}

	@Test
	void tasksSentAtOnceForOneAgentAreAllQueued() throws Exception {
		// An empty credential is enough because this task is only queued, never run.
		AgentTask task = new GetTablesTask(43, new DBDataSource(7L, new SQLCredential(), new ZSCredential()));
		List<Thread> senders = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			Thread sender = new Thread(() -> {
				for (int j = 0; j < 1000; j++) {
					AgentTaskSender.getInstance().sendTask(task);
				}
			});
			senders.add(sender);
			sender.start();
		}
		for (Thread sender : senders) {
			sender.join();
		}
		// 4 threads × 1000 sends = 4000 entries, showing that concurrent sends for one agent lose
		// none.
		assertEquals(4000, AgentTaskSender.getInstance().getFailedTasks(43).size());
	}

	@Test
	void missingConfigFileGivesNoTasks() throws Exception {
		// no ../conf/test.json beside the working directory
		assertEquals(List.of(), AgentDataCollectionAPI.getListOfAgentTask());
	}
}

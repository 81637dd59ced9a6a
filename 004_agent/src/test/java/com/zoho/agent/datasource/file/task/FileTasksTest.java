/*
 * Runs a sample task and an upload task through the harness on a CSV of a header and three rows.
 * The message has one file module that fetches at most 2 rows and a file source that samples at
 * most 2 lines. The sample must be the header and first row. The upload must reach the table
 * endpoint as two posts, TRUNCATEADD then APPEND, and each file must carry the header.
 */
package com.zoho.agent.datasource.file.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.agent.AgentHarness;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.agentapi.AgentApiServer;

class FileTasksTest {

	static JSONObject message(String taskClass, Path csv, long taskId) {
		// MAXFETCHLIMIT 2 splits the three data rows into batches of 2 and 1, which gives the two
		// posts checked below.
		JSONObject module = new JSONObject().put("OBJID", "21").put("FILEPATH", csv.toString()).put("REPORTSTABLENAME", "orders")
				.put("MAXFETCHLIMIT", "2").put("ZOHO_IMPORT_TYPE", "TRUNCATEADD");
		JSONObject dataSource = new JSONObject().put("CONNECTIONID", "8")
				.put("ZR_CREDENTIAL", new JSONObject().put("OWNER_EMAIL_ID", "user@localhost").put("DB_TO_BE_IMPORTED", "sales"))
				.put("FILEDATASOURCE", new JSONObject().put("MAXSAMPLEFETCHSIZE", "2")).put("FILEMODULES", new JSONArray().put(module));
		return new JSONObject().put("I", taskId).put("T", taskClass).put("AGENT_ID", AgentHarness.AGENT_ID).put("DS_CREDENTIAL", dataSource);
	}

	@Test
	void csvFileIsSampledAndImportedInBatches(@TempDir Path tmp) throws Exception {
		AgentApiServer server = AgentHarness.server();
		String url = server.getUrl();
		// Sets protocol, host, port, token and client properties pointing at the harness server;
		// PORT is the text after the last colon of its URL, so a URL ending in :43211 gives 43211.
		System.setProperty("PROTOCOL", "https");
		System.setProperty("HOST", "localhost");
		System.setProperty("PORT", url.substring(url.lastIndexOf(':') + 1));
		System.setProperty("REFRESHTOKEN", "refresh1");
		System.setProperty("CLIENTID", "client1");
		System.setProperty("CLIENTSECRET", "secret1");
		Path csv = Files.write(tmp.resolve("orders.csv"), List.of("id,item", "1,pen", "2,ink", "3,pad"));

		JSONObject sample = AgentHarness.run(message(GetSampleFileCSVTask.class.getName(), csv, 31)).getJSONObject("R");
		assertEquals("id,item\n1,pen", sample.getJSONArray("PREVIEW").getJSONObject(0).getString("FILESTRING"));

		// Counting the earlier posts to this path lets the check expect exactly two new ones.
		int before = server.getReceived("/api/user@localhost/sales/orders").size();
		JSONObject response = AgentHarness.run(message(UploadFileCSVTask.class.getName(), csv, 32));
		assertEquals(7, response.getJSONObject("R").getJSONArray("RESULT").getJSONObject(0).getJSONObject("FILESTATUS").getInt("STATUS"));
		List<AgentApiServer.Received> imports = server.getReceived("/api/user@localhost/sales/orders");
		assertEquals(before + 2, imports.size());
		assertEquals("TRUNCATEADD", imports.get(before).params.get("ZOHO_IMPORT_TYPE"));
		// Only the first batch carries the module's TRUNCATEADD; the later batch appends, so it
		// keeps the rows of the first.
		assertEquals("APPEND", imports.get(before + 1).params.get("ZOHO_IMPORT_TYPE"));
		assertEquals(List.of("id,item", "1,pen", "2,ink"), Files.readAllLines(imports.get(before).files.get("ZOHO_FILE").toPath()));
		assertEquals(List.of("id,item", "3,pad"), Files.readAllLines(imports.get(before + 1).files.get("ZOHO_FILE").toPath()));
		// The response posted to update_task by the harness must report success as well.
		assertEquals("SUCCESS", AgentHarness.lastPostedResponse().getString("S"));
	}
}

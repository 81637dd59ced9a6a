package com.zoho.agent.datasource.dbtap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.agent.AgentHarness;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.agentapi.AgentApiServer;

class FileSourcesTaskTest {

	/** Runs a discover and a sync of a file source; returns the content of the synced file. */
	static String discoverAndSync(JSONObject config, String path, long taskId) throws Exception {
		AgentApiServer server = AgentHarness.server();
		JSONObject discover = new JSONObject().put("I", taskId).put("T", GetFileSourcesTask.class.getName()).put("AGENT_ID", AgentHarness.AGENT_ID)
				.put("mode", "DISCOVER").put("connection", "9").put("config", new JSONObject(config.toString()).put("connectioncatalogaudit", 77))
				.put("catalog", new JSONObject().put("pattern", ".*\\.csv").put("path", path));
		int uploads = server.getReceived("/uploads/import").size();
		assertEquals("SUCCESS", AgentHarness.run(discover).getString("S"));
		List<AgentApiServer.Received> imports = server.getReceived("/uploads/import");
		String catalog = Files.readString(imports.get(imports.size() - 1).files.get("filename").toPath());
		assertTrue(catalog.contains("orders.csv") && !catalog.contains("notes.txt"), catalog);
		List<AgentApiServer.Received> added = server.getReceived("/connectioncatalogaudits/77/add_catalog");
		assertTrue(new JSONObject(added.get(added.size() - 1).params.get("input_data")).has("upload_id"));

		JSONObject sync = new JSONObject().put("I", taskId + 1).put("T", GetFileSourcesTask.class.getName()).put("AGENT_ID", AgentHarness.AGENT_ID)
				.put("mode", "SYNC").put("datasourceaudit", "88").put("config", config)
				.put("catalog", new JSONObject().put("501", new JSONObject().put("pattern", ".*\\.csv").put("path", path).put("max_allowed_file_size", 1048576)))
				.put("dataIntervalConfig", new JSONObject().put("fetch_type", "import_all_data").put("max_file_batch_size", 5));
		assertEquals("SUCCESS", AgentHarness.run(sync).getString("S"));
		imports = server.getReceived("/uploads/import");
		assertEquals(uploads + 2, imports.size());
		List<AgentApiServer.Received> batches = server.getReceived("/datasourceaudits/88/add_batch");
		JSONObject batch = new JSONObject(batches.get(batches.size() - 1).params.get("input_data"));
		assertEquals(501, batch.getLong("rawdataset"));
		assertTrue(batch.getBoolean("is_last_batch"));
		List<AgentApiServer.Received> logs = server.getReceived("/datasourceaudits/88/add_source_audit_log");
		assertTrue(logs.get(logs.size() - 1).params.get("input_data").contains("orders.csv"));
		return Files.readString(imports.get(imports.size() - 1).files.get("filename").toPath());
	}

	@Test
	void localFolderIsCataloguedAndSynced(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("orders.csv"), "id,item\n1,pen\n");
		Files.writeString(dir.resolve("notes.txt"), "not data");
		assertEquals("id,item\n1,pen\n", discoverAndSync(new JSONObject().put("type", 20).put("path", dir.toString()), dir.toString(), 41));
	}
}

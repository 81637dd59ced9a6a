/*
 * Seeds the DataprepServer with a dataset, its column model, an export audit and the state file
 * that audit points to. The tap's discover and sync then run in child JVMs that trust the server's
 * certificate. The first test checks the discovered schema, then the schema, records and deleted
 * records that sync emits; the second checks that sync removes what it downloaded.
 */
package com.zoho.tap.dataprep;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.rest.JobRun;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.rest.DataprepExportRoutes;

class DataprepTapTest {

	@TempDir
	Path dir;
	DataprepExportRoutes dataprep;

	@BeforeEach
	void start() throws Exception {
		dataprep = JobRun.dataprep(dir.toFile());
		JSONArray columns = new JSONArray().put(new JSONObject().put("displayName", "Name").put("columnType", "DATA").put("index", 0).put("dataType", new JSONObject().put("baseType", "string").put("name", "text")))
				.put(new JSONObject().put("displayName", "Age").put("columnType", "DATA").put("index", 1).put("dataType", new JSONObject().put("baseType", "number").put("name", "number")));
		// Dataset 41 belongs to project 5 and lists audit 43, whose column model is stored next
		// under the same id.
		dataprep.state.getJSONObject("datasets").put("41", new JSONObject().put("id", 41).put("name", "people").put("project", new JSONObject().put("id", 5)).put("audits", new JSONArray().put(43)));
		dataprep.state.getJSONObject("columnmodels").put("43", new JSONObject().put("columnModel", columns).put("rowCount", 2));
		// Export audit 1000000000800 points to state file 900, which holds the exported CSV, the
		// column model as a JSON string and, under drPath, the deleted rows.
		dataprep.state.getJSONObject("exportaudits").put("1000000000800", new JSONObject().put("dsauditstatefile", new JSONObject().put("id", "900")));
		dataprep.state.getJSONObject("statefiles").put("900", new JSONObject().put("data", "Name,Age\nann,31\nbob,42\n")
				.put("columnModel", new JSONObject().put("columnModel", columns).toString()).put("drPath", "Name,Age\ncid,50\n"));
	}

	@AfterEach
	void stop() {
		dataprep.server.stop();
	}

	@Test
	void discoverDescribesTheDatasetAndSyncEmitsItsExportWithDeletedRows() throws Exception {
		// Discovery is scoped to the single dataset 41, which the stream id below reflects
		// together with the portal.
		JSONObject config = new JSONObject().put("portal", "p1").put("accessToken", "d").put("server_url", dataprep.server.getUrl()).put("ZUID", "9")
				.put("discovery_level", "DATASET").put("discovery_entity", "DATASET_AUDIT").put("discovery_entity_id", 41);
		File file = JobRun.write(dir.toFile(), "tap.json", config);
		JobRun discover = JobRun.run(dir.toFile(), null, dataprep.server, DataprepTap.class.getName(), "--config", file.getPath(), "discover");
		assertEquals(0, discover.exit, discover.err);
		JSONObject stream = discover.lines("").get(0).getJSONArray("streams").getJSONObject(0);
		assertEquals("p1-dataset-41", stream.getString("tap_stream_id"));
		// Discover reports Age as integer, while the SCHEMA line from sync reports it as number;
		// each step is asserted on its own.
		assertEquals("integer", stream.getJSONObject("schema").getJSONObject("properties").getJSONObject("Age").getString("type"));

		// Sync selects by stream name and by the export audit id seeded above.
		File catalog = JobRun.write(dir.toFile(), "catalog.json", new JSONObject().put("streams", new JSONArray().put(new JSONObject().put("stream", "people").put("datasetexportaudit", 1000000000800L))));
		JobRun sync = JobRun.run(dir.toFile(), null, dataprep.server, DataprepTap.class.getName(), "--config", file.getPath(), "sync", catalog.getPath());
		assertEquals(0, sync.exit, sync.err);
		assertEquals("number", sync.lines("SCHEMA").get(0).getJSONObject("schema").getJSONObject("properties").getJSONObject("Age").getString("type"));
		assertEquals(List.of("ann", "bob"), sync.lines("RECORD").stream().map(r -> r.getJSONObject("record").getString("Name")).toList());
		// The drPath row cid comes out as a DELETE_RECORD rather than as a RECORD.
		assertEquals("cid", sync.lines("DELETE_RECORD").get(0).getJSONObject("record").getString("Name"));
	}

	@Test
	void syncLeavesNoDownloadedFileBehind() throws Exception {
		// Sync runs with only portal, token, URL and ZUID, without the discovery keys.
		File file = JobRun.write(dir.toFile(), "tap.json", new JSONObject().put("portal", "p1").put("accessToken", "d").put("server_url", dataprep.server.getUrl()).put("ZUID", "9"));
		File catalog = JobRun.write(dir.toFile(), "catalog.json", new JSONObject().put("streams", new JSONArray().put(new JSONObject().put("stream", "people").put("datasetexportaudit", 1000000000800L))));
		JobRun sync = JobRun.run(dir.toFile(), null, dataprep.server, DataprepTap.class.getName(), "--config", file.getPath(), "sync", catalog.getPath());
		assertEquals(0, sync.exit, sync.err);
		// The child ran with dir as its working folder, so tapdata must exist there: File.list
		// returns null for a missing folder, and List.of would then throw.
		assertEquals(List.of(), List.of(new File(dir.toFile(), "tapdata").list()), "data, column model and deleted-records files are removed");
	}
}

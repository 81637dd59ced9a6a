/*
 * Seeds the CrmStandIn with a custom Leads module of four records, then runs discover and a paged
 * sync through the tap's main in child JVMs. The test checks the records after a start time, the
 * state's stream id and the bulk jobs left in the server's state.
 */
package com.zoho.tap.crm;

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

import stubs.rest.CrmStandIn;

class ZohoCRMTest {

	@TempDir
	Path dir;
	CrmStandIn crm;
	File config;

	@BeforeEach
	void start() throws Exception {
		crm = new CrmStandIn(null);
		JSONObject records = new JSONObject();
		for (int i = 1; i <= 4; i++) {
			// Record i has Id 10i and both times at midnight of day i, so starting at day 2 keeps
			// 102, 103 and 104.
			records.put("10" + i, new JSONObject().put("Id", "10" + i).put("Last_Name", "Name" + i).put("Created_Time", "2026-01-0" + i + "T00:00:00Z").put("Modified_Time", "2026-01-0" + i + "T00:00:00Z"));
		}
		crm.getState().getJSONObject("modules").put("Leads", new JSONObject().put("generated_type", "custom").put("records", records).put("recycle", new JSONObject())
				.put("fields", new JSONArray(List.of("Id", "Last_Name", "Created_Time", "Modified_Time"))));
		config = JobRun.write(dir.toFile(), "config.json", new JSONObject().put("url", crm.start(0)).put("accessToken", "t").put("portalName", "org1").put("datasourceaudit", 7));
	}

	@AfterEach
	void stop() {
		crm.stop();
	}

	@Test
	void discoverListsModulesAndSyncReadsEveryPageOfTheBulkJob() throws Exception {
		JobRun discover = JobRun.run(dir.toFile(), null, ZohoCRM.class.getName(), "--config", config.getPath(), "discover");
		assertEquals(0, discover.exit, discover.err);
		assertEquals("Leads", discover.lines("").get(0).getJSONArray("streams").getJSONObject(0).getString("stream"));

		// Only code in this JVM, such as the CrmStandIn, can read this, since the child gets no
		// such property; it is cleared after the sync.
		System.setProperty("crm.per_page", "2");
		// streamId goes in as the string "55" and is checked as the number 55 in the state line.
		JSONObject stream = new JSONObject().put("stream", "Leads").put("streamId", "55").put("starts_from", "2026-01-02T00:00:00Z");
		File catalog = JobRun.write(dir.toFile(), "catalog.json", new JSONObject().put("streams", new JSONArray().put(stream)));
		JobRun sync = JobRun.run(dir.toFile(), null, ZohoCRM.class.getName(), "--config", config.getPath(), "sync", catalog.getPath());
		System.clearProperty("crm.per_page");
		assertEquals(0, sync.exit, sync.err);
		List<JSONObject> records = sync.lines("RECORD");
		// The server stores the key as Id, but records carry it as id.
		assertEquals(List.of("102", "103", "104"), records.stream().map(r -> r.getJSONObject("record").getString("id")).toList());
		assertEquals("Name3", records.get(1).getJSONObject("record").getString("Last_Name"));
		JSONObject state = sync.lines("STATE").get(0);
		assertEquals(55, ((Number) state.get("tap_stream_id")).intValue());
		// Two entries are expected in the server's jobs after discover and sync.
		assertEquals(2, crm.getState().getJSONObject("jobs").length());
	}
}

/*
 * Seeds the AnalyticsStandIn with one account, workspace and table, then writes a tap config
 * pointing at it. The tap's discover and sync run in child JVMs through JobRun. The server is
 * started fresh before each test and stopped after it.
 */
package com.zoho.tap.analytics;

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

import stubs.rest.AnalyticsStandIn;

class AnalyticsTapTest {

	@TempDir
	Path dir;
	AnalyticsStandIn analytics;
	File config;

	@BeforeEach
	void start() throws Exception {
		analytics = new AnalyticsStandIn(null);
		JSONArray columns = new JSONArray().put(new JSONObject().put("columnName", "Item").put("typeName", "Plain Text").put("dataType", 12))
				.put(new JSONObject().put("columnName", "Qty").put("typeName", "Number").put("dataType", -5));
		JSONArray rows = new JSONArray().put(new JSONObject().put("Item", "pen").put("Qty", "3")).put(new JSONObject().put("Item", "ink").put("Qty", "5"));
		// State nests account, then workspace, then table; the table holds the column list and two
		// rows whose values are all strings.
		analytics.getState().getJSONObject("accounts").put("acc1", new JSONObject().put("Sales", new JSONObject().put("Orders", new JSONObject().put("columns", columns).put("rows", rows))));
		// The server's URL loses its trailing slash before it becomes server_url.
		config = JobRun.write(dir.toFile(), "config.json", new JSONObject().put("server_url", analytics.start(0).replaceAll("/$", "")).put("account_id", "acc1").put("accessToken", "t"));
	}

	@AfterEach
	void stop() {
		analytics.stop();
	}

	@Test
	void discoverListsTablesAndSyncExportsTheirRows() throws Exception {
		JobRun discover = JobRun.run(dir.toFile(), null, AnalyticsTap.class.getName(), "--config", config.getPath(), "discover");
		assertEquals(0, discover.exit, discover.err);
		JSONObject stream = discover.lines("").get(0).getJSONArray("streams").getJSONObject(0);
		// The stream id joins account, workspace and table with hyphens.
		assertEquals("acc1-Sales-Orders", stream.getString("tap_stream_id"));

		// Sync selects the table by the same three names rather than by stream id.
		JSONObject selected = new JSONObject().put("table_name", "Orders").put("workspace", "Sales").put("account_id", "acc1");
		File catalog = JobRun.write(dir.toFile(), "catalog.json", new JSONObject().put("streams", new JSONArray().put(selected)));
		JobRun sync = JobRun.run(dir.toFile(), null, AnalyticsTap.class.getName(), "--config", config.getPath(), "sync", catalog.getPath());
		assertEquals(0, sync.exit, sync.err);
		List<JSONObject> records = sync.lines("RECORD");
		// Rows come out as records in the order they were seeded.
		assertEquals(List.of("pen", "ink"), records.stream().map(r -> r.getJSONObject("record").getString("Item")).toList());
	}
}

package com.zoho.target.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.rest.JobRun;

import java.io.File;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.rest.AnalyticsStandIn;

class AnalyticsTargetTest {

	@TempDir
	Path dir;
	AnalyticsStandIn analytics;
	String url;

	@BeforeEach
	void start() throws Exception {
		analytics = new AnalyticsStandIn(null);
		JSONArray columns = new JSONArray().put(new JSONObject().put("columnName", "Item")).put(new JSONObject().put("columnName", "Qty"));
		JSONArray rows = new JSONArray().put(new JSONObject().put("Item", "pen").put("Qty", "1"));
		analytics.getState().getJSONObject("accounts").put("acc1", new JSONObject().put("Sales", new JSONObject().put("Orders", new JSONObject().put("columns", columns).put("rows", rows))));
		// Any trailing slash is stripped from the returned base URL before it is stored in
		// server_url.
		url = analytics.start(0).replaceAll("/$", "");
	}

	@AfterEach
	void stop() {
		analytics.stop();
	}

	/**
	 * Only the table name varies between tests; the single stream orders is given id 1 and batches
	 * are stored under the temp directory.
	 */
	private File config(String table) throws Exception {
		return JobRun.write(dir.toFile(), "config.json", new JSONObject().put("server_url", url).put("account_id", "acc1").put("workspace", "Sales").put("table_name", table)
				.put("export_type", "UPDATEADD").put("matching_cols", new JSONArray().put("Item")).put("accessToken", "t").put("stream", new JSONObject().put("orders", 1))
				.put("storage.classname", "com.zoho.taptarget.storage.ZDFileStorage").put("storage.base.path", dir + "/"));
	}

	/**
	 * Supplies one SCHEMA with key Item, two RECORD lines and a STATE with empty bookmarks, each
	 * on its own line.
	 */
	private static String input() {
		return "{\"type\":\"SCHEMA\",\"stream\":\"orders\",\"schema\":{\"properties\":{\"Item\":{\"type\":\"string\"},\"Qty\":{\"type\":\"string\"}}},\"key_properties\":[\"Item\"]}\n"
				+ "{\"type\":\"RECORD\",\"stream\":\"orders\",\"record\":{\"Item\":\"pen\",\"Qty\":\"4\"}}\n"
				+ "{\"type\":\"RECORD\",\"stream\":\"orders\",\"record\":{\"Item\":\"ink\",\"Qty\":\"2\"}}\n"
				+ "{\"type\":\"STATE\",\"value\":{\"bookmarks\":{}}}\n";
	}

	@Test
	void rowsPipedInAreImportedMatchingOnTheGivenColumns() throws Exception {
		JobRun run = JobRun.run(dir.toFile(), input(), AnalyticsTarget.class.getName(), config("Orders").getPath(), "sync");
		assertEquals(0, run.exit, run.err);
		JSONArray rows = analytics.getState().getJSONObject("accounts").getJSONObject("acc1").getJSONObject("Sales").getJSONObject("Orders").getJSONArray("rows");
		// pen keeps its place at index 0 with Qty changed from 1 to 4, and ink, which has no
		// match, is appended after it.
		assertEquals("[{\"Item\":\"pen\",\"Qty\":\"4\"},{\"Item\":\"ink\",\"Qty\":\"2\"}]", rows.toString());
	}

	@Test
	void aMissingTableFailsTheRun() throws Exception {
		assertEquals(1, JobRun.run(dir.toFile(), input(), AnalyticsTarget.class.getName(), config("Nope").getPath(), "sync").exit);
	}
}

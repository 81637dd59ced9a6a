/*
 * Seeds the FormAppStandIn with one form of four records under workspace ws1 and application shop.
 * The tap's discover and a sync from a starting time then run in child JVMs. The test checks which
 * records come out and that the stream id comes back in the state line.
 */
package com.zoho.tap.creator;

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

import stubs.rest.FormAppStandIn;

class ZohoCreatorTest {

	@TempDir
	Path dir;
	FormAppStandIn forms;
	File config;

	@BeforeEach
	void start() throws Exception {
		forms = new FormAppStandIn(null);
		JSONArray records = new JSONArray();
		for (int i = 1; i <= 4; i++) {
			String time = "0" + i + "-Jan-2026 10:00:00";
			// Record i gets ID 90i and both timestamps at 10:00 on day i, so each later record is
			// strictly newer.
			records.put(new JSONObject().put("ID", "90" + i).put("Item", "item" + i).put("Added_Time", time).put("Modified_Time", time));
		}
		JSONObject form = new JSONObject().put("link_name", "Orders").put("form_id", "300").put("records", records)
				.put("fields", new JSONArray().put(new JSONObject().put("link_name", "Item").put("display_name", "Item").put("form_component_id", 31)));
		// Apps are keyed as workspace/application, matching the two config values.
		forms.getState().getJSONObject("apps").put("ws1/shop", new JSONObject().put("Orders", form));
		config = JobRun.write(dir.toFile(), "config.json", new JSONObject().put("url", forms.start(0)).put("workspace", "ws1").put("application", "shop")
				.put("accessToken", "t").put("datasourceaudit", 8));
	}

	@AfterEach
	void stop() {
		forms.stop();
	}

	@Test
	void discoverListsFormsAndSyncFollowsTheRecordCursor() throws Exception {
		JobRun discover = JobRun.run(dir.toFile(), null, ZohoCreator.class.getName(), "--config", config.getPath(), "discover");
		assertEquals(0, discover.exit, discover.err);
		JSONObject stream = discover.lines("").get(0).getJSONArray("streams").getJSONObject(0);
		assertEquals("Orders", stream.getString("stream"));

		// The property is set in this JVM, where the FormAppStandIn runs, and JobRun passes no
		// such property to the child, so only code in this JVM can read it. With a page size of 2,
		// the three matching records span two pages; clearing it after the run keeps other tests
		// on the default.
		System.setProperty("formapp.per_page", "2");
		// Starting at midnight of day 2 leaves out only item1; streamId 66 is what the state line
		// must echo.
		JSONObject selected = new JSONObject().put("stream", "Orders").put("streamId", 66).put("starts_from", "02-Jan-2026 00:00:00");
		File catalog = JobRun.write(dir.toFile(), "catalog.json", new JSONObject().put("streams", new JSONArray().put(selected)));
		JobRun sync = JobRun.run(dir.toFile(), null, ZohoCreator.class.getName(), "--config", config.getPath(), "sync", catalog.getPath());
		System.clearProperty("formapp.per_page");
		assertEquals(0, sync.exit, sync.err);
		List<JSONObject> records = sync.lines("RECORD");
		assertEquals(List.of("item2", "item3", "item4"), records.stream().map(r -> r.getJSONObject("record").getString("Item")).toList());
		assertEquals(66, ((Number) sync.lines("STATE").get(0).get("tap_stream_id")).intValue());
	}
}

package com.zoho.target.creator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.rest.JobRun;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.rest.DataprepExportRoutes;
import stubs.rest.FormAppStandIn;

class ZohoCreatorTargetTest {

	/**
	 * Used both as datasetexportaudit in the config and as the key for reading the posted results
	 * back.
	 */
	private static final String AUDIT = "600";
	/**
	 * Sent as the last input line and expected back unchanged on the target's stdout.
	 */
	private static final String STATE = "{\"type\":\"STATE\",\"value\":{\"bookmarks\":{\"Orders\":{\"last\":1}}}}";

	@TempDir
	Path dir;
	FormAppStandIn forms;
	DataprepExportRoutes dataprep;
	JSONObject config;

	@BeforeEach
	void start() throws Exception {
		forms = new FormAppStandIn(null);
		String url = forms.start(0);
		dataprep = JobRun.dataprep(dir.toFile());
		config = new JSONObject().put("url", url).put("workspace", "ws1").put("application", "shop").put("form", "Orders").put("export_type", "OVERWRITE")
				.put("matching_col", "Item").put("portal", "p1").put("ZUID", "9").put("server_url", dataprep.server.getUrl()).put("result_uploader", "dataprep")
				.put("datasetexportaudit", Long.parseLong(AUDIT)).put("dataprep_accessToken", "d").put("accessToken", "a").put("stream", new JSONObject().put("Orders", 1))
				.put("storage.classname", "com.zoho.taptarget.storage.ZDFileStorage").put("storage.base.path", dir + "/store/");
	}

	@AfterEach
	void stop() {
		forms.stop();
		dataprep.server.stop();
	}

	private JobRun target(String input) throws Exception {
		// Rewrites target.json on every call, so changes made to config after start, such as
		// rollback, take effect.
		File file = JobRun.write(dir.toFile(), "target.json", config);
		return JobRun.run(dir.toFile(), input, dataprep.server, ZohoCreatorTarget.class.getName(), file.getPath(), "sync");
	}

	private List<JSONObject> records() {
		List<JSONObject> list = new ArrayList<>();
		// Form records sit under the app key made of workspace and application joined by a slash,
		// here ws1/shop.
		forms.getState().getJSONObject("apps").getJSONObject("ws1/shop").getJSONObject("Orders").getJSONArray("records").forEach(r -> list.add((JSONObject) r));
		return list;
	}

	@Test
	void rowsAreUpsertedIntoTheFormAndEveryLineIsPassedOn() throws Exception {
		String schema = "{\"type\":\"SCHEMA\",\"stream\":\"Orders\",\"schema\":{\"properties\":{\"Item\":{\"type\":\"string\"},\"Qty\":{\"type\":\"string\"}}},\"key_properties\":[\"Item\"]}\n";
		String input = schema + "{\"type\":\"RECORD\",\"stream\":\"Orders\",\"record\":{\"Item\":\"pen\",\"Qty\":\"3\"}}\n"
				+ "{\"type\":\"RECORD\",\"stream\":\"Orders\",\"record\":{\"Item\":\"ink\",\"Qty\":\"5\"}}\n" + STATE + "\n";
		JobRun run = target(input);
		assertEquals(0, run.exit, run.err);
		// Both sides are parsed and printed again, so key order in the output line does not
		// matter.
		assertEquals(new JSONObject(STATE).toString(), run.lines("STATE").get(0).toString());
		assertEquals(List.of("pen:3", "ink:5"), records().stream().map(r -> r.getString("Item") + ":" + r.getString("Qty")).toList());
		// The first result posted under 21 for this audit counts both rows, pen and ink, as added.
		assertEquals(2, new JSONObject(dataprep.results(AUDIT, 21).get(0)).getInt("added_count"));

		// Only pen is sent again, now with Qty 7, so pen:3 becomes pen:7 while ink:5 stays
		// untouched.
		JobRun again = target(schema + "{\"type\":\"RECORD\",\"stream\":\"Orders\",\"record\":{\"Item\":\"pen\",\"Qty\":\"7\"}}\n" + STATE + "\n");
		assertEquals(0, again.exit, again.err);
		assertEquals(List.of("pen:7", "ink:5"), records().stream().map(r -> r.getString("Item") + ":" + r.getString("Qty")).toList());
	}

	@Test
	void rollbackDeletesTheRecordsNamedByTheirId() throws Exception {
		JSONArray seeded = new JSONArray().put(new JSONObject().put("ID", "11").put("Item", "pen")).put(new JSONObject().put("ID", "12").put("Item", "ink"));
		// Replaces the app entry with an Orders form, id 300, whose one field is Item, and whose
		// records carry the IDs 11 and 12.
		forms.getState().getJSONObject("apps").put("ws1/shop", new JSONObject().put("Orders", new JSONObject().put("link_name", "Orders").put("form_id", "300")
				.put("fields", new JSONArray().put(new JSONObject().put("link_name", "Item").put("form_component_id", 31))).put("records", seeded)));
		// Rollback matches on ID, so the DELETE_RECORD below removes the record with ID 11.
		config.put("rollback", true).put("matching_col", "ID");
		String input = "{\"type\":\"SCHEMA\",\"stream\":\"Orders\",\"schema\":{\"properties\":{\"ID\":{\"type\":\"string\"},\"Item\":{\"type\":\"string\"}}},\"key_properties\":[\"ID\"]}\n"
				+ "{\"type\":\"DELETE_RECORD\",\"stream\":\"Orders\",\"record\":{\"ID\":\"11\",\"Item\":\"pen\"}}\n" + STATE + "\n";
		JobRun run = target(input);
		assertEquals(0, run.exit, run.err);
		assertEquals(List.of("ink"), records().stream().map(r -> r.getString("Item")).toList());
		// Exactly one result is posted under 19 for the audit.
		assertEquals(1, dataprep.results(AUDIT, 19).size());
	}
}

package com.zoho.target.crm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.rest.JobRun;
import com.zoho.tap.dataprep.DataprepTap;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.rest.CrmStandIn;
import stubs.rest.DataprepExportRoutes;

class ZOHOCrmTargetTest {

	/**
	 * Parsed to a long for the configs, and used as a string when reading results back.
	 */
	private static final String AUDIT = "1000000000500";

	@TempDir
	Path dir;
	CrmStandIn crm;
	DataprepExportRoutes dataprep;
	JSONObject config;

	@BeforeEach
	void start() throws Exception {
		crm = new CrmStandIn(null);
		JSONObject ames = new JSONObject().put("Id", "101").put("Last_Name", "Ames").put("Company", "Old");
		// Records are keyed by their Id, the recycle bin starts empty, and the field list names
		// the three columns the rows use.
		crm.getState().getJSONObject("modules").put("Leads", new JSONObject().put("generated_type", "custom").put("records", new JSONObject().put("101", ames))
				.put("recycle", new JSONObject()).put("fields", new JSONArray(List.of("Id", "Last_Name", "Company"))));
		String url = crm.start(0);
		dataprep = JobRun.dataprep(dir.toFile());
		// Matching on Last_Name means an incoming Ames row hits the seeded record 101, while Dunn
		// has no match.
		config = new JSONObject().put("url", url).put("uploadUrl", url).put("module", "Leads").put("export_type", "OVERWRITE").put("matching_col", "Last_Name")
				.put("orgname", "org1").put("ZUID", "9").put("portal", "p1").put("server_url", dataprep.server.getUrl()).put("result_uploader", "dataprep")
				.put("datasetexportaudit", Long.parseLong(AUDIT)).put("dataprep_accessToken", "d").put("accessToken", "a").put("upload_accessToken", "u")
				.put("skip_empty_update", false).put("stream", new JSONObject().put("Leads", 1))
				.put("storage.classname", "com.zoho.taptarget.storage.ZDFileStorage").put("storage.base.path", dir + "/store/");
	}

	@AfterEach
	void stop() {
		crm.stop();
		dataprep.server.stop();
	}

	private JobRun target(String input) throws Exception {
		File file = JobRun.write(dir.toFile(), "target.json", config);
		return JobRun.run(dir.toFile(), input, dataprep.server, ZOHOCrmTarget.class.getName(), file.getPath(), "sync");
	}

	/**
	 * Runs the tap with no stdin; its catalog names the Leads stream and this audit, and its
	 * stdout, tap.out, becomes the target's input.
	 */
	private JobRun rollbackTap() throws Exception {
		File tapConfig = JobRun.write(dir.toFile(), "tap.json", new JSONObject().put("portal", "p1").put("accessToken", "d").put("server_url", dataprep.server.getUrl()).put("ZUID", "9"));
		File catalog = JobRun.write(dir.toFile(), "catalog.json", new JSONObject().put("rollback", true)
				.put("streams", new JSONArray().put(new JSONObject().put("stream", "Leads").put("datasetexportaudit", Long.parseLong(AUDIT)))));
		return JobRun.run(dir.toFile(), null, dataprep.server, DataprepTap.class.getName(), "--config", tapConfig.getPath(), "sync", catalog.getPath());
	}

	/**
	 * Maps Last_Name to Company; the TreeMap sorts by name so toString is stable, and optString
	 * yields an empty string when Company is absent.
	 */
	private TreeMap<String, String> companies() {
		TreeMap<String, String> map = new TreeMap<>();
		JSONObject records = crm.getState().getJSONObject("modules").getJSONObject("Leads").getJSONObject("records");
		records.keySet().forEach(id -> map.put(records.getJSONObject(id).getString("Last_Name"), records.getJSONObject(id).optString("Company")));
		return map;
	}

	/**
	 * Takes name and company in pairs, so an odd count throws at index i + 1; for example
	 * rows("Ames", "Acme") gives the schema, one record and an empty STATE.
	 */
	private static String rows(String... lastNameCompany) {
		StringBuilder input = new StringBuilder("{\"type\":\"SCHEMA\",\"stream\":\"Leads\",\"schema\":{\"properties\":{\"Last_Name\":{\"type\":\"string\"},\"Company\":{\"type\":\"string\"}}},\"key_properties\":[\"Last_Name\"]}\n");
		for (int i = 0; i < lastNameCompany.length; i += 2) {
			input.append(new JSONObject().put("type", "RECORD").put("stream", "Leads").put("record", new JSONObject().put("Last_Name", lastNameCompany[i]).put("Company", lastNameCompany[i + 1]))).append('\n');
		}
		return input.append("{\"type\":\"STATE\",\"value\":{\"bookmarks\":{}}}\n").toString();
	}

	@Test
	void rowsAreUpsertedByTheMatchingColumnAndTheResultsGoBackToDataprepOnceTheJobIsDone() throws Exception {
		// Set only around this run and cleared straight after, so the tests that follow start
		// without it.
		System.setProperty("crm.pending_polls", "1");
		JobRun run = target(rows("Ames", "Acme", "Dunn", "Dyno"));
		System.clearProperty("crm.pending_polls");
		assertEquals(0, run.exit, run.err);
		JSONObject jobs = crm.getState().getJSONObject("jobs");
		// Adds up the polls of every upsert job and expects a total of 2.
		assertEquals(2, jobs.keySet().stream().filter(id -> jobs.getJSONObject(id).getString("operation").equals("upsert")).mapToInt(id -> jobs.getJSONObject(id).getInt("polls")).sum());
		// Ames moves from Old to Acme and Dunn is added, which gives one updated and one added in
		// the summary.
		assertEquals("{Ames=Acme, Dunn=Dyno}", companies().toString());
		JSONObject summary = new JSONObject(dataprep.results(AUDIT, 21).get(0));
		assertEquals(1, summary.getInt("added_count"));
		assertEquals(1, summary.getInt("updated_count"));
		assertEquals(1, dataprep.results(AUDIT, 20).size());
	}

	@Test
	void anExportWithDeleteRecordsOnStillSendsItsSummary() throws Exception {
		config.put("delete_records", true);
		assertEquals(0, target(rows("Ames", "Acme", "Dunn", "Dyno")).exit);
		assertEquals(1, dataprep.results(AUDIT, 21).size());
		assertEquals(1, new JSONObject(dataprep.results(AUDIT, 21).get(0)).getInt("added_count"));
	}

	@Test
	void rollbackDeletesWhatWasInsertedAndRestoresWhatItDeleted() throws Exception {
		// The same export as the first test: Dunn is inserted and Ames is updated.
		assertEquals(0, target(rows("Ames", "Acme", "Dunn", "Dyno")).exit);
		JobRun tap = rollbackTap();
		assertEquals(0, tap.exit, tap.err);
		// The rollback names Dunn for deletion, the record this export inserted.
		assertEquals("Dunn", tap.lines("DELETE_RECORD").get(0).getJSONObject("record").getString("Last_Name"));

		config.put("rollback", true);
		JobRun rollback = target(tap.out);
		assertEquals(0, rollback.exit, rollback.err);
		// Dunn is gone, Ames keeps Acme, and the deleted record is now in the recycle bin.
		assertEquals("{Ames=Acme}", companies().toString());
		assertEquals(1, crm.getState().getJSONObject("modules").getJSONObject("Leads").getJSONObject("recycle").length());

		// Running the tap again after the rollback yields exactly one UNDO_DELETE_RECORD line,
		// which restores Dunn when fed to the target.
		JobRun undoTap = rollbackTap();
		assertEquals(1, undoTap.lines("UNDO_DELETE_RECORD").size());
		assertEquals(0, target(undoTap.out).exit);
		assertEquals("{Ames=Acme, Dunn=Dyno}", companies().toString());
	}

	@Test
	void rollbackOfAnAppendOnlyExportDeletesTheRecordsItAdded() throws Exception {
		// APPEND leaves the existing Ames row at Old and only adds Dunn.
		config.put("export_type", "APPEND");
		assertEquals(0, target(rows("Dunn", "Dyno")).exit);
		assertEquals("{Ames=Old, Dunn=Dyno}", companies().toString());
		JobRun tap = rollbackTap();
		assertEquals(0, tap.exit, tap.err);
		config.put("rollback", true);
		assertEquals(0, target(tap.out).exit);
		assertEquals("{Ames=Old}", companies().toString());
	}

	@Test
	void deleteExportDeletesByTheIdColumnAndItsRollbackRestoresThemWithoutWaitingForASchema() throws Exception {
		// Deletes by the column id, so the record with Id 101 is removed and no leads remain.
		config.put("export_type", "DELETE").put("matching_col", "id");
		String input = "{\"type\":\"SCHEMA\",\"stream\":\"Leads\",\"schema\":{\"properties\":{\"id\":{\"type\":\"string\"}}},\"key_properties\":[\"id\"]}\n"
				+ "{\"type\":\"RECORD\",\"stream\":\"Leads\",\"record\":{\"id\":\"101\"}}\n";
		assertEquals(0, target(input).exit);
		assertEquals("{}", companies().toString());
		// The stream map is emptied for the rollback run, and the time limit checks that the run
		// ends without waiting for a schema.
		config.put("rollback", true).put("stream", new JSONObject());
		long start = System.currentTimeMillis();
		assertEquals(0, target(rollbackTap().out).exit);
		assertTrue(System.currentTimeMillis() - start < 60000);
		assertEquals("{Ames=Old}", companies().toString());
	}
}

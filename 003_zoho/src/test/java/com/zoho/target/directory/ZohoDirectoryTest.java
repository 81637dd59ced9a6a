package com.zoho.target.directory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.rest.JobRun;

import java.io.File;
import java.nio.file.Path;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.rest.DataprepExportRoutes;
import stubs.rest.DirectoryStandIn;

class ZohoDirectoryTest {

	private static final String AUDIT = "700";

	@TempDir
	Path dir;
	DirectoryStandIn directory;
	DataprepExportRoutes dataprep;

	@BeforeEach
	void start() throws Exception {
		directory = new DirectoryStandIn(null);
		directory.getState().getJSONObject("orgs").put("77", new JSONObject().put("cid@example.com", new JSONObject().put("first_name", "Cid")));
		dataprep = JobRun.dataprep(dir.toFile());
	}

	@AfterEach
	void stop() {
		directory.stop();
		dataprep.server.stop();
	}

	private File config() throws Exception {
		return JobRun.write(dir.toFile(), "target.json", new JSONObject().put("url", directory.start(0)).put("orgId", "77").put("email_id", "admin@example.com")
				.put("portal", "p1").put("ZUID", "9").put("server_url", dataprep.server.getUrl()).put("result_uploader", "dataprep").put("datasetexportaudit", Long.parseLong(AUDIT))
				.put("dataprep_accessToken", "d").put("accessToken", "a").put("stream", new JSONObject().put("users", 1))
				.put("storage.classname", "com.zoho.taptarget.storage.ZDFileStorage").put("storage.base.path", dir + "/store/"));
	}

	@Test
	void usersAreImportedAndTheSummaryCountsAddedUpdatedAndSkipped() throws Exception {
		File config = config();
		StringBuilder input = new StringBuilder("{\"type\":\"SCHEMA\",\"stream\":\"users\",\"schema\":{\"properties\":{\"first_name\":{\"type\":\"string\"},\"email_id\":{\"type\":\"string\"}}}}\n");
		// bob appears twice and cid already exists in the org, so not every row can count as
		// added.
		for (String name : new String[] {"ann", "bob", "bob", "cid"}) {
			input.append(new JSONObject().put("type", "RECORD").put("stream", "users").put("record", new JSONObject().put("first_name", name).put("email_id", name + "@example.com"))).append('\n');
		}
		input.append("{\"type\":\"STATE\",\"value\":{\"bookmarks\":{}}}\n");
		JobRun run = JobRun.run(dir.toFile(), input.toString(), dataprep.server, ZohoDirectory.class.getName(), config.getPath(), "sync");
		assertEquals(0, run.exit, run.err);
		// Sorting the org's keys in a TreeSet makes the comparison independent of key order.
		assertEquals("[ann@example.com, bob@example.com, cid@example.com]", new TreeSet<>(directory.getState().getJSONObject("orgs").getJSONObject("77").keySet()).toString());
		JSONObject summary = new JSONObject(dataprep.results(AUDIT, 21).get(0));
		assertEquals("2 1 1", summary.getInt("added_count") + " " + summary.getInt("updated_count") + " " + summary.getInt("skipped_count"));
	}

	@Test
	void aCutOffInputLineFailsTheExport() throws Exception {
		// The second line stops in the middle of the stream name, so it is not valid JSON.
		String input = "{\"type\":\"SCHEMA\",\"stream\":\"users\",\"schema\":{\"properties\":{\"email_id\":{\"type\":\"string\"}}}}\n{\"type\":\"RECORD\",\"stream\":\"us\n";
		JobRun run = JobRun.run(dir.toFile(), input, dataprep.server, ZohoDirectory.class.getName(), config().getPath(), "sync");
		assertEquals(1, run.exit, run.err);
	}
}

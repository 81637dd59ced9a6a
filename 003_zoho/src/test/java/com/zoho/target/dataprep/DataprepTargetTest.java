/*
 * Starts a new DataprepServer for each test and runs the tap and targets in separate JVMs through
 * PipeRunner. The first test runs the test tap and pipes its output into DataprepTarget with
 * max_batch_row_count 15. It then checks that the rows were split into several batches, that every
 * batch starts with a header row and is tied to rawdataset 11, that only the last batch is
 * flagged, that no rows are lost, and that a state was recorded. The second test pipes a catalog
 * into DataprepCatalogTarget and expects the same text to be uploaded.
 */
package com.zoho.target.dataprep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.dataprep.DataprepServer;

/** The test tap piped into the data-prep target, and a catalog into the data-prep catalog target, each through its main against the data-prep stand-in. */
class DataprepTargetTest {

	/**
	 * The file lives outside the temp directory and is created only when absent, so whatever it
	 * already holds decides the expected row count.
	 */
	static final File TEST_TAP_DATA = new File("/home/sample-user/creator/data.json");

	@TempDir
	File dir;
	DataprepServer server;

	@BeforeEach
	void start() throws Exception {
		server = new DataprepServer(0, new File(dir, "dp")).start();
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	JSONObject targetConfig() {
		return new JSONObject().put("portal", "demo").put("accessToken", "t").put("server_url", server.getUrl())
				.put("storage.classname", "com.zoho.taptarget.storage.ZDFileStorage").put("storage.base.path", dir + "/batches/");
	}

	@Test
	void testTapFeedsDataprepTargetInBatches() throws Exception {
		if (!TEST_TAP_DATA.exists()) { // the test tap reads this fixed file
			TEST_TAP_DATA.getParentFile().mkdirs();
			Files.writeString(TEST_TAP_DATA.toPath(), "[{\"Name\":\"Ann\",\"Email\":\"ann@example.com\",\"No_of_days\":3},{\"Name\":\"Bob, Jr.\",\"Email\":\"bob@example.com\",\"No_of_days\":7}]");
		}
		// The test expects 20 rows per entry in the file; with the two seeded entries that is 40.
		int records = new JSONArray(Files.readString(TEST_TAP_DATA.toPath())).length() * 20;
		File tapOut = new File(dir, "tap.out");
		assertEquals(0, PipeRunner.run(null, null, tapOut, "com.zoho.tap.dptest.DPTestTap"));
		File config = PipeRunner.write(dir, "target.json", targetConfig().put("datasourceaudit", 7).put("stream", new JSONObject().put("example", 11))
				.put("max_batch_row_count", 15).toString());
		assertEquals(0, PipeRunner.run(server, tapOut, new File(dir, "target.out"), "com.zoho.target.dataprep.DataprepTarget", config.getPath(), "sync"));

		JSONArray batches = server.audits.get(7L).getJSONArray("batches");
		assertTrue(batches.length() > 1, "split into batches of at most 15 rows");
		int rows = 0;
		for (int i = 0; i < batches.length(); i++) { // uploaded in parallel: registered in any order
			JSONObject batch = batches.getJSONObject(i);
			// Splitting on newlines assumes that no value contains a line break; the comma in
			// "Bob, Jr." does not affect this.
			String[] lines = new String(server.uploads.get(batch.getString("upload_id"))).split("\n");
			assertTrue(lines[0].contains("Name") && lines[0].contains("Email"), "header row first");
			// One header line is subtracted per batch, so only data rows are counted.
			rows += lines.length - 1;
			assertEquals(11, batch.getLong("rawdataset"));
			// is_last_batch must be true only for the batch whose index is the highest.
			assertEquals(batch.getInt("index") == batches.length() - 1, batch.getBoolean("is_last_batch"));
		}
		assertEquals(records, rows);
		assertTrue(server.audits.get(7L).has("state"));
	}

	@Test
	void catalogTargetUploadsTheCatalogItReads() throws Exception {
		String catalog = "{\"streams\":[{\"stream\":\"orders\",\"tap_stream_id\":\"orders\",\"table_name\":\"orders\"}]}";
		File in = PipeRunner.write(dir, "catalog.json", catalog);
		File config = PipeRunner.write(dir, "target.json", targetConfig().put("connectioncatalogaudit", 31).toString());
		assertEquals(0, PipeRunner.run(server, in, new File(dir, "out"), "com.zoho.target.dataprep.DataprepCatalogTarget", config.getPath(), "sync"));
		// The first upload id registered for catalog audit 31.
		String uploadId = server.catalogAudits.get(31L).getJSONArray("catalogs").getString(0);
		// trim drops any trailing newline before the upload is compared with the input text.
		assertEquals(catalog, new String(server.uploads.get(uploadId)).trim());
	}
}

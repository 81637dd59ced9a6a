/*
 * Runs the SQL data-source tasks end to end against live MariaDB and PostgreSQL servers. Each test
 * builds a JSON task message, runs it through AgentHarness.run, and then checks both the returned
 * JSON and the requests recorded by the local API server. credential reseeds agent_orders before
 * building the credential, and message wraps it in the data-source envelope, so every task run
 * starts from the same two rows. The server's received lists build up across tests, so tests
 * compare request counts before and after a run. The harness upload status and the dataprep.server
 * property are shared, and the tests that change them restore them in finally blocks.
 */
package com.zoho.agent.datasource.sql.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.agent.AgentHarness;
import com.zoho.agent.system.task.AgentSystemTask;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.uploader.ZSAgentResultUploader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import stubs.agentapi.AgentApiServer;

class SQLTasksTest {

	/**
	 * With nullDatabaseMeansCurrent, metadata lookups that pass no catalog are limited to the
	 * URL's database, which is what the table-listing tests check.
	 */
	static final String MARIADB = "jdbc:mariadb://" + System.getProperty("mariadb.host", "127.0.0.1:3306") + "/test?nullDatabaseMeansCurrent=true";
	static final String POSTGRES = "jdbc:postgresql://" + System.getProperty("postgres.host", "127.0.0.1:5432") + "/test";

	/**
	 * Drops and recreates agent_orders on every call, so rows changed by an earlier run are
	 * undone. The first item holds a comma, so the CSV output has to quote it. The <TABLENAME>
	 * queries differ: seq has three columns and saq has two, matching the upload CSV and the
	 * preview expected below.
	 */
	static JSONObject credential(String db) throws Exception {
		boolean maria = "mariadb".equals(db);
		String url = maria ? MARIADB : POSTGRES;
		try (Connection conn = DriverManager.getConnection(url, "root", null); Statement st = conn.createStatement()) {
			st.execute("drop table if exists agent_orders");
			st.execute("create table agent_orders (id int primary key, item varchar(40), price decimal(8,2))");
			st.execute("insert into agent_orders values (1, 'pen, blue', 2.50), (2, 'ink', 9.00)");
		}
		return new JSONObject().put("dcn", maria ? "org.mariadb.jdbc.Driver" : "org.postgresql.Driver").put("jdbc", url)
				.put("dbpu", "root").put("mfs", "100").put("unt", "false").put("dbd", db).put("DB_NAME", "test")
				.put("seq", "select id, item, price from <TABLENAME> order by id").put("saq", "select id, item from <TABLENAME> order by id");
	}

	static JSONObject message(String taskClass, String db, long taskId) throws Exception {
		// One table module: the source table agent_orders, the target name orders, and an
		// input-data JSON whose name the dataset-create request later carries as input_data.
		JSONObject module = new JSONObject().put("OBJID", "11").put("MODTYPE", "TABLE").put("CLOUDSOURCETABLENAME", "agent_orders")
				.put("REPORTSTABLENAME", "orders").put("SCHEDULEIMPORTTYPE", "TRUNCATEADD").put("ZOHO_INPUT_DATA", "{\"name\":\"orders\"}");
		JSONObject dataSource = new JSONObject().put("CONNECTIONID", "7").put("SQL_CREDENTIAL", credential(db))
				.put("DSINK_CREDENTIAL", new JSONObject().put("DB_TO_BE_IMPORTED", "sales")).put("dbmodules", new JSONArray().put(module));
		return new JSONObject().put("I", taskId).put("T", taskClass).put("AGENT_ID", AgentHarness.AGENT_ID).put("ZUID", "1")
				.put("DS_CREDENTIAL", dataSource);
	}

	@ParameterizedTest
	@ValueSource(strings = { "mariadb", "postgres" })
	void queryGoesToCsvUploadAndDataset(String db) throws Exception {
		AgentApiServer server = AgentHarness.server();
		// Baseline count, because the server keeps requests from earlier tests.
		int uploads = server.getReceived("/uploads/import").size();
		// db.length() gives task ids 7 for mariadb and 8 for postgres, so the two parameter runs
		// get different ids.
		JSONObject response = AgentHarness.run(message(ExecuteQueryAndUploadCSVTask.class.getName(), db, db.length()));

		assertEquals("SUCCESS", response.getString("S"));
		JSONObject result = response.getJSONObject("R").getJSONArray("RESULT").getJSONObject(0);
		// This test expects STATUS 7, while the failure tests below expect 2.
		assertEquals(7, result.getInt("STATUS"));
		List<AgentApiServer.Received> imports = server.getReceived("/uploads/import");
		assertEquals(uploads + 1, imports.size());
		// The last recorded import belongs to this run; its multipart file named filename is the
		// CSV.
		File csv = imports.get(imports.size() - 1).files.get("filename");
		// Rows come in id order as seq requests, "pen, blue" is quoted because of its comma, and
		// prices keep the two places of decimal(8,2).
		assertEquals(List.of("id,item,price", "1,\"pen, blue\",2.50", "2,ink,9.00"), Files.readAllLines(csv.toPath()));
		List<AgentApiServer.Received> datasets = server.getReceived("/datasets/create");
		JSONObject inputData = new JSONObject(datasets.get(datasets.size() - 1).params.get("input_data"));
		assertEquals("orders", inputData.getString("name"));
		assertEquals("SUCCESS", AgentHarness.lastPostedResponse().getString("S"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "mariadb", "postgres" })
	void tablesAndSampleCsv(String db) throws Exception {
		// Task id 20; the result's keys are database names mapping to arrays of table entries.
		JSONObject tables = AgentHarness.run(message(GetTablesTask.class.getName(), db, 20)).getJSONObject("R");
		assertEquals(Set.of("test"), tables.keySet());
		Set<String> names = new HashSet<>();
		tables.getJSONArray("test").forEach(t -> names.add(((JSONObject) t).getString("TBL_NAME")));
		assertTrue(names.contains("agent_orders"), names.toString());
		// only the tables of the URL's database, none of the server's other databases
		String sql = "select table_name from information_schema.tables where " + ("mariadb".equals(db) ? "table_schema = database()" : "table_catalog = current_database()");
		// Each listed name must be one of the URL database's own tables, read directly from
		// information_schema. MariaDB scopes by database() and PostgreSQL by current_database().
		assertTrue(rows("mariadb".equals(db) ? MARIADB : POSTGRES, sql).containsAll(names), names.toString());

		JSONObject preview = AgentHarness.run(message(GetSampleCSVTask.class.getName(), db, 21)).getJSONObject("R");
		// The preview follows saq (id, item only), ends each line with a newline and quotes the
		// comma value.
		assertEquals("id,item\n1,\"pen, blue\"\n2,ink\n", preview.getJSONArray("PREVIEW").getJSONObject(0).getString("FILESTRING"));
	}

	@Test
	void databasesOfTheServer() throws Exception {
		JSONArray listed = AgentHarness.run(message(GetDatabasesTask.class.getName(), "mariadb", 22)).getJSONObject("R").getJSONArray("DB_NAME");
		// Compared as sets, so order is ignored; the task's list must match SHOW DATABASES
		// exactly.
		assertEquals(rows(MARIADB, "show databases"), new HashSet<>(listed.toList()));
	}

	/**
	 * Collects the first column of every row; because a set is used, duplicates collapse and order
	 * is lost.
	 */
	static Set<String> rows(String url, String query) throws Exception {
		Set<String> values = new HashSet<>();
		try (Connection conn = DriverManager.getConnection(url, "root", null); ResultSet rs = conn.createStatement().executeQuery(query)) {
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}

	@Test
	@Timeout(60)
	void uploadReportedFailedEndsThePollAndCreatesNoDataset() throws Exception {
		AgentApiServer server = AgentHarness.server();
		int datasets = server.getReceived("/datasets/create").size();
		// uploadStatus lives on the shared harness object, and the finally block resets it to 1 so
		// later tests see uploads succeed.
		AgentHarness.dataprep().uploadStatus = -1;
		try {
			AgentHarness.run(message(ExecuteQueryAndUploadCSVTask.class.getName(), "mariadb", 31));
		} finally {
			AgentHarness.dataprep().uploadStatus = 1;
		}
		// A failed upload must add no dataset-create request.
		assertEquals(datasets, server.getReceived("/datasets/create").size());
	}

	@Test
	void uploadThatFailsIsReportedAsFailed() throws Exception {
		AgentHarness.server();
		String dataprep = System.getProperty("dataprep.server");
		// the data-prep service is down: the API stand-in cannot hand the upload on
		System.setProperty("dataprep.server", "https://127.0.0.1:1");
		JSONObject result;
		try {
			result = AgentHarness.run(message(ExecuteQueryAndUploadCSVTask.class.getName(), "mariadb", 32)).getJSONObject("R").getJSONArray("RESULT").getJSONObject(0);
		} finally {
			System.setProperty("dataprep.server", dataprep);
		}
		// A failed upload comes back as STATUS 2 with the file-upload error reason rather than an
		// exception.
		assertEquals(2, result.getInt("STATUS"), result.toString());
		assertEquals("zrpt.file.upload.error", result.getString("REASON"));
	}

	@Test
	void statementOtherThanSelectIsRefusedAndNothingUploaded() throws Exception {
		AgentApiServer server = AgentHarness.server();
		int uploads = server.getReceived("/uploads/import").size();
		JSONObject message = message(ExecuteQueryAndUploadCSVTask.class.getName(), "mariadb", 30);
		// Turns the module into a QUERY whose text is a DELETE statement.
		message.getJSONObject("DS_CREDENTIAL").getJSONArray("dbmodules").getJSONObject(0).put("MODTYPE", "QUERY")
				.put("CLOUDSOURCETABLENAME", "delete from agent_orders");
		JSONObject result = AgentHarness.run(message).getJSONObject("R").getJSONArray("RESULT").getJSONObject(0);

		assertEquals(2, result.getInt("STATUS"));
		assertEquals("zrpt.databasedataerr.query.invalid_query", result.getString("REASON"));
		// Refusing the statement must also prevent any upload.
		assertEquals(uploads, server.getReceived("/uploads/import").size());
		try (Connection conn = DriverManager.getConnection(MARIADB, "root", null); Statement st = conn.createStatement()) {
			java.sql.ResultSet rs = st.executeQuery("select count(*) from agent_orders");
			rs.next();
			// Two rows remain, which shows the DELETE never ran.
			assertEquals(2, rs.getInt(1));
		}
	}

	@Test
	void uploadNamesItsProjectAndDatasetInputKeepsFormCharacters(@TempDir Path dir) throws Exception {
		AgentApiServer server = AgentHarness.server();
		File csv = Files.writeString(dir.resolve("orders.csv"), "id\n1\n").toFile();
		// The project value 31 in the message should become the upload's entity_id.
		AgentSystemTask task = new AgentSystemTask(new AgentTaskMessage(new JSONObject().put("I", 96).put("AGENT_ID", AgentHarness.AGENT_ID).put("project", "31")));
		String uploadId = ZSAgentResultUploader.uploadFile(task, csv);
		List<AgentApiServer.Received> imports = server.getReceived("/uploads/import");
		assertEquals("31", new JSONObject(imports.get(imports.size() - 1).params.get("input_data")).get("entity_id").toString());

		// The name holds &, +, % and =, which must survive form encoding unchanged in input_data.
		new ZSAgentResultUploader().createDatasetRequest(Map.of("ZOHO_INPUT_DATA", new JSONObject().put("name", "R&D + 10% = x").toString()), uploadId);
		List<AgentApiServer.Received> creates = server.getReceived("/datasets/create");
		assertEquals("R&D + 10% = x", new JSONObject(creates.get(creates.size() - 1).params.get("input_data")).getString("name"));
	}

	@AfterAll
	static void dropCsvFolder() throws Exception {
		// Removes the SQL directory under the working directory once all tests have finished.
		FileUtils.deleteDirectory(new File("SQL"));
	}
}

/*
 * Runs the JDBC tap's command-line main in-process twice: first in discover mode to get a catalog,
 * then in sync mode with an edited copy of one stream. Whatever main prints to standard output is
 * parsed as JSON. The test seeds its own agent_tap database, so it can check that discovered
 * streams come only from the URL's database.
 */
package com.zoho.agent.tap.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZSJDBCTapTest {

	/**
	 * Swaps System.out for an autoflushing buffer and restores it in finally, so an exception from
	 * main does not leave output captured.
	 */
	static String runTap(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			ZSJDBCTap.main(args);
		} finally {
			System.setOut(out);
		}
		return captured.toString();
	}

	@Test
	void discoversTableAndSyncsSelectedStream(@TempDir Path tmp) throws Exception {
		String server = "jdbc:mariadb://" + System.getProperty("mariadb.host", "127.0.0.1:3306");
		try (Connection conn = DriverManager.getConnection(server + "/test", "root", null); Statement st = conn.createStatement()) {
			st.execute("create database if not exists agent_tap");
			st.execute("drop table if exists agent_tap.tap_items");
			st.execute("create table agent_tap.tap_items (id int primary key, name varchar(20))");
			st.execute("insert into agent_tap.tap_items values (1, 'pen'), (2, 'ink')");
		}
		Path config = Files.writeString(tmp.resolve("config.json"), new JSONObject().put("driverclass", "org.mariadb.jdbc.Driver")
				.put("jdbc", server + "/agent_tap?nullDatabaseMeansCurrent=true").put("username", "root").put("password", "").toString());

		// Discover prints a single JSON object whose streams array lists each table as
		// database.table.
		JSONObject catalog = new JSONObject(runTap("true", config.toString(), "discover"));
		JSONObject stream = null;
		for (Object s : catalog.getJSONArray("streams")) {
			// only the tables of the URL's database
			assertTrue(((JSONObject) s).getString("tap_stream_id").startsWith("agent_tap."), s.toString());
			if ("agent_tap.tap_items".equals(((JSONObject) s).getString("tap_stream_id"))) {
				stream = (JSONObject) s;
			}
		}
		// If agent_tap.tap_items was not found, stream is still null and this line throws.
		assertEquals("tap_items", stream.getString("table_name"));
		JSONArray metadata = stream.getJSONArray("metadata");
		for (Object m : metadata) {
			((JSONObject) m).getJSONObject("metadata").put("selected", true);
		}
		Path catalogFile = Files.writeString(tmp.resolve("catalog.json"), new JSONObject().put("streams", new JSONArray().put(stream)).toString());

		List<JSONObject> lines = new ArrayList<>();
		// Sync output is one JSON message per line: SCHEMA first, then RECORD lines, then STATE
		// last.
		for (String line : runTap("true", config.toString(), "sync", catalogFile.toString()).split("\n")) {
			lines.add(new JSONObject(line));
		}
		assertEquals("SCHEMA", lines.get(0).getString("type"));
		assertTrue(lines.get(0).getJSONObject("schema").getJSONObject("properties").has("name"));
		List<String> records = new ArrayList<>();
		for (JSONObject line : lines) {
			if ("RECORD".equals(line.getString("type"))) {
				// getString accepts only string values, so this also checks that the tap emits id
				// as text.
				records.add(line.getJSONObject("record").getString("id") + ":" + line.getJSONObject("record").getString("name"));
			}
		}
		assertEquals(List.of("1:pen", "2:ink"), records);
		assertEquals("STATE", lines.get(lines.size() - 1).getString("type"));
	}
}

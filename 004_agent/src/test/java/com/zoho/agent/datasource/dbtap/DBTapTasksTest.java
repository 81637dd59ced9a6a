/*
 * Runs catalog discovery and table sync against a MariaDB server through the harness. installHome
 * first lays out an agent home whose empty jar names the test classpath, so the agent can start
 * its tap and target processes. setEnv changes the environment those steps read, and each test
 * restores the variables it changed in a finally block. The checks read what the agent uploaded to
 * the API server and what reached a data-prep server.
 */
package com.zoho.agent.datasource.dbtap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.zoho.agent.AgentHarness;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.security.KeyStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.agentapi.AgentApiServer;
import stubs.dataprep.DataprepServer;

/** DB catalog and table sync: the agent spawns the tap (and the data-prep target) from its tap config. */
class DBTapTasksTest {

	/**
	 * Host and port come from the mariadb.host property, defaulting to the local port 3306; each
	 * use appends the database name.
	 */
	static final String SERVER = "jdbc:mariadb://" + System.getProperty("mariadb.host", "127.0.0.1:3306");

	/** The agent home as installed: lib/jars holding the program, conf/taptarget, JAVA_HOME set. */
	static void installHome(AgentApiServer api, DataprepServer dataprep) throws Exception {
		Path home = AgentHarness.home();
		Path jars = Files.createDirectories(home.resolve("lib/jars"));
		// Each classpath entry becomes a file URI followed by a space, the form a manifest
		// Class-Path takes, so the otherwise empty agent.jar carries the whole test classpath.
		StringBuilder classPath = new StringBuilder();
		for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
			classPath.append(new File(entry).toURI()).append(' ');
		}
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString().trim());
		// The jar holds no entries; only its manifest matters.
		new JarOutputStream(new FileOutputStream(jars.resolve("agent.jar").toFile()), manifest).close();
		Path conf = Files.createDirectories(home.resolve("conf/taptarget"));
		// The path is relative to the working directory, so the tests must run from the folder
		// that holds 004_agent; REPLACE_EXISTING lets a later test install over an earlier one.
		Files.copy(Path.of("004_agent/home/conf/taptarget/taptarget-config.json"), conf.resolve("taptarget-config.json"),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// one trust store for both stand-ins, in this JVM and in the tap and target processes
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(Files.newInputStream(api.getTrustStore().toPath()), "changeit".toCharArray());
		KeyStore other = KeyStore.getInstance("PKCS12");
		other.load(Files.newInputStream(dataprep.getTrustStore().toPath()), "changeit".toCharArray());
		// Certificates from the data-prep server's store are added under a dataprep- prefix so
		// they cannot replace entries already in the API server's store under the same alias.
		for (String alias : java.util.Collections.list(other.aliases())) {
			trust.setCertificateEntry("dataprep-" + alias, other.getCertificate(alias));
		}
		// The merged store is written back over the API server's trust store file and then applied
		// in this JVM again through trustInThisJvm.
		try (OutputStream out = new FileOutputStream(api.getTrustStore())) {
			trust.store(out, "changeit".toCharArray());
		}
		api.trustInThisJvm();
		setEnv("JAVA_HOME", System.getProperty("java.home"));
		// Every JVM started with this variable reads JAVA_TOOL_OPTIONS, which is how the child tap
		// and target JVMs get the merged trust store.
		setEnv("JAVA_TOOL_OPTIONS", "-Djavax.net.ssl.trustStore=" + api.getTrustStore() + " -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12");
	}

	/** The agent reads JAVA_HOME from its environment; the test JVM may not have it. Null removes. */
	@SuppressWarnings("unchecked")
	static void setEnv(String name, String value) throws Exception {
		// System.getenv returns an unmodifiable view; reflection reaches its backing field m and
		// edits that map, so later getenv calls in this JVM see the change.
		Map<String, String> env = System.getenv();
		Field field = env.getClass().getDeclaredField("m");
		field.setAccessible(true);
		// Restoring with a value captured as null removes the variable, which leaves the
		// environment as the test found it.
		if (value == null) {
			((Map<String, String>) field.get(env)).remove(name);
		} else {
			((Map<String, String>) field.get(env)).put(name, value);
		}
	}

	@Test
	void catalogAndTableSyncThroughTapAndTarget(@TempDir Path tmp) throws Exception {
		// The table is dropped and recreated on each run so rows from an earlier run cannot change
		// the result; the second row holds a comma so that the CSV has to quote it.
		try (Connection conn = DriverManager.getConnection(SERVER + "/test", "root", null); Statement st = conn.createStatement()) {
			st.execute("create database if not exists agent_tap");
			st.execute("drop table if exists agent_tap.sync_items");
			st.execute("create table agent_tap.sync_items (id int primary key, name varchar(20))");
			st.execute("insert into agent_tap.sync_items values (1, 'pen'), (2, 'ink, blue'), (3, 'pad')");
		}
		// Captured before installHome changes them so the finally block can put the original
		// values back.
		String javaToolOptions = System.getenv("JAVA_TOOL_OPTIONS");
		String javaHome = System.getenv("JAVA_HOME");
		AgentApiServer api = AgentHarness.server();
		// This data-prep server serves only the sync and is stopped in finally; the catalog check
		// below reads the harness's own data-prep server instead.
		DataprepServer dataprep = new DataprepServer(0, tmp.resolve("dataprep").toFile()).start();
		installHome(api, dataprep);
		// nullDatabaseMeansCurrent is a MariaDB driver option that keeps metadata calls without a
		// database name on agent_tap, which the stream id check below relies on.
		JSONObject config = new JSONObject().put("driverclass", "org.mariadb.jdbc.Driver").put("jdbc", SERVER + "/agent_tap?nullDatabaseMeansCurrent=true")
				.put("username", "root").put("password", "");

		// I, T and AGENT_ID carry the task id, the class of the task to build and the agent id;
		// connection 9 must come back in the catalog recorded for task 71.
		JSONObject discover = new JSONObject().put("I", 71).put("T", GetDBCatalogTask.class.getName()).put("AGENT_ID", AgentHarness.AGENT_ID)
				.put("tap", "jdbc").put("connection", "9").put("config", config);
		JSONObject response = AgentHarness.run(discover);
		assertEquals("SUCCESS", response.getString("S"), response.toString());
		assertEquals(9, AgentHarness.dataprep().agentTasks.get(71L).getJSONArray("connectioncatalog").getJSONObject(0).getInt("connection"));
		File catalogFile = null;
		// Keeps the last upload whose name ends in catalog.txt, since earlier tests may have
		// uploaded other catalogs.
		for (AgentApiServer.Received r : api.getReceived("/uploads/import")) {
			if (r.files.get("filename").getName().endsWith("catalog.txt")) {
				catalogFile = r.files.get("filename");
			}
		}
		JSONObject stream = null;
		for (Object s : new JSONObject(Files.readString(catalogFile.toPath())).getJSONArray("streams")) {
			assertTrue(((JSONObject) s).getString("tap_stream_id").startsWith("agent_tap."), s.toString());
			if ("agent_tap.sync_items".equals(((JSONObject) s).getString("tap_stream_id"))) {
				stream = (JSONObject) s;
			}
		}
		// Every metadata entry of the chosen stream is marked selected so that the sync copies
		// that table.
		for (Object m : stream.getJSONArray("metadata")) {
			((JSONObject) m).getJSONObject("metadata").put("selected", true);
		}

		String apiUrl = ServerAgentConstants.getAgentConfig().getProperty("host.url");
		// For the sync, update_task is answered by the local data-prep server and host.url points
		// there, so the agent's calls for this task reach it; the original URL is put back in
		// finally.
		dataprep.route("POST", "agents/(\\d+)/update_task", (m, in, ex, body) -> new JSONObject().put("response_status", new JSONObject().put("status", "success")));
		ServerAgentConstants.getAgentConfig().setProperty("host.url", dataprep.getUrl());
		try {
			// The stream map ties the stream id to raw dataset 501, which the single batch
			// recorded on audit 88 must carry.
			JSONObject sync = new JSONObject().put("I", 72).put("T", SyncDBTablesTask.class.getName()).put("AGENT_ID", AgentHarness.AGENT_ID)
					.put("tap", "jdbc").put("datasourceaudit", "88").put("config", config)
					.put("catalog", new JSONObject().put("streams", new JSONArray().put(stream)))
					.put("stream", new JSONObject().put("agent_tap.sync_items", 501));
			response = AgentHarness.run(sync);
		} finally {
			ServerAgentConstants.getAgentConfig().setProperty("host.url", apiUrl);
			dataprep.stop();
			setEnv("JAVA_TOOL_OPTIONS", javaToolOptions);
			setEnv("JAVA_HOME", javaHome);
		}
		assertEquals("SUCCESS", response.getString("S"), response.toString());
		JSONArray batches = dataprep.audits.get(88L).getJSONArray("batches");
		assertEquals(1, batches.length());
		assertEquals(501, batches.getJSONObject(0).getLong("rawdataset"));
		String csv = new String(dataprep.uploads.get(batches.getJSONObject(0).getString("upload_id")));
		// Finding "ink, blue" quoted shows that the value with a comma stayed one CSV field.
		assertTrue(csv.contains("pen") && csv.contains("\"ink, blue\"") && csv.contains("pad"), csv);
	}

	/**
	 * With class loading logged to stderr, the tap writes more to that stream than a pipe holds
	 * before its stdout closes; the timeout fails the test if the agent stops making progress on
	 * it.
	 */
	@Test
	@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void catalogEndsWhenTheTapWritesMoreToStderrThanAPipeHolds(@TempDir Path tmp) throws Exception {
		try (Connection conn = DriverManager.getConnection(SERVER + "/test", "root", null); Statement st = conn.createStatement()) {
			st.execute("create database if not exists agent_tap");
		}
		String javaToolOptions = System.getenv("JAVA_TOOL_OPTIONS");
		String javaHome = System.getenv("JAVA_HOME");
		AgentApiServer api = AgentHarness.server();
		DataprepServer dataprep = new DataprepServer(0, tmp.resolve("dataprep").toFile()).start();
		installHome(api, dataprep);
		// the tap JVM logs each class it loads to stderr while its stdout is still open
		setEnv("JAVA_TOOL_OPTIONS", System.getenv("JAVA_TOOL_OPTIONS") + " -Xlog:class+load:stderr");
		JSONObject response;
		try {
			response = AgentHarness.run(new JSONObject().put("I", 74).put("T", GetDBCatalogTask.class.getName()).put("AGENT_ID", AgentHarness.AGENT_ID)
					.put("tap", "jdbc").put("connection", "9").put("config", new JSONObject().put("driverclass", "org.mariadb.jdbc.Driver")
							.put("jdbc", SERVER + "/agent_tap?nullDatabaseMeansCurrent=true").put("username", "root").put("password", "")));
		} finally {
			dataprep.stop();
			setEnv("JAVA_TOOL_OPTIONS", javaToolOptions);
			setEnv("JAVA_HOME", javaHome);
		}
		assertEquals("SUCCESS", response.getString("S"), response.toString());
		List<AgentApiServer.Received> imports = api.getReceived("/uploads/import");
		// The metrics file is expected second to last among the uploads; more than 65536 bytes
		// shows the stderr output was read past the size of one pipe.
		File metrics = imports.get(imports.size() - 2).files.get("filename");
		assertTrue(metrics.getName().endsWith("metric.txt") && metrics.length() > 65536, metrics + " " + metrics.length());
		assertTrue(Files.readString(metrics.toPath()).contains("class,load"));
	}

	@Test
	void syncFailsWhenThePipelineExitsWithAnotherCode(@TempDir Path noJava) throws Exception {
		// Only the tap config is installed here, without installHome, since the run is meant to
		// fail when the shell cannot start java.
		Path conf = Files.createDirectories(AgentHarness.home().resolve("conf/taptarget"));
		Files.copy(Path.of("004_agent/home/conf/taptarget/taptarget-config.json"), conf.resolve("taptarget-config.json"),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		String javaHome = System.getenv("JAVA_HOME");
		String path = System.getenv("PATH");
		// no java on the path: the shell exits 127
		setEnv("JAVA_HOME", noJava.toString());
		setEnv("PATH", noJava.toString());
		JSONObject response;
		try {
			response = AgentHarness.run(new JSONObject().put("I", 73).put("T", SyncDBTablesTask.class.getName()).put("AGENT_ID", AgentHarness.AGENT_ID)
					.put("tap", "jdbc").put("datasourceaudit", "89").put("config", new JSONObject())
					.put("catalog", new JSONObject().put("streams", new JSONArray())).put("stream", new JSONObject()));
		} finally {
			setEnv("JAVA_HOME", javaHome);
			setEnv("PATH", path);
		}
		assertEquals("FAILURE", response.getString("S"), response.toString());
		// The failure has to name PIPELINE_FAILED_EXCEPTION, which ties the exit code 127 to a
		// pipeline failure rather than some other error.
		assertTrue(response.toString().contains("PIPELINE_FAILED_EXCEPTION"), response.toString());
	}
}
